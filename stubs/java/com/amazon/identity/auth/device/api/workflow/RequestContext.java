package com.amazon.identity.auth.device.api.workflow;

/**
 * Stand-in for Login with Amazon's RequestContext (the LWA SDK is not served by a registry): only the member the app
 * calls. Sign-in services are not rebuilt, so no Amazon authorization is ever pending and resuming does nothing.
 */
public class RequestContext {
    public void onResume() {
    }
}
