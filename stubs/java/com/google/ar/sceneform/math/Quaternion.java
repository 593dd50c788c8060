// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x, y, z, w = 1;

    /** A turn of angleDegrees about axis (made unit length). */
    public static Quaternion axisAngle(Vector3 axis, float angleDegrees) {
        double len = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        double half = Math.toRadians(angleDegrees) / 2, s = Math.sin(half) / len;
        Quaternion q = new Quaternion();
        q.x = (float) (axis.x * s);
        q.y = (float) (axis.y * s);
        q.z = (float) (axis.z * s);
        q.w = (float) Math.cos(half);
        return q;
    }
}
