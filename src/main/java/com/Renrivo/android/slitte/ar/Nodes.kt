package com.Renrivo.android.slitte.ar

import com.google.ar.sceneform.Node

/** Settings a scene's nodes share. */
class Settings

/** The AR scene that a node belongs to. */
class Coordinator

/** Base of the app's AR model nodes: a named Sceneform node of a coordinator's scene. */
open class Nodes(name: String, val coordinator: Coordinator, val settings: Settings) : Node() {
    init {
        this.name = name
    }
}
