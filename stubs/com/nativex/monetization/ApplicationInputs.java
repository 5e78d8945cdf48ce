// Stand-in for the NativeX SDK's ApplicationInputs (not served here): just the members this game calls.
package com.nativex.monetization;

public class ApplicationInputs {
    int m_appId = 0;
    String m_publisherUserId = null;
    String m_applicationName = null;
    String m_packageName = null;

    public void setAppId(int appId) {
        m_appId = appId;
    }

    public void setPublisherUserId(String publisherUserId) {
        m_publisherUserId = publisherUserId;
    }

    public void setApplicationName(String applicationName) {
        m_applicationName = applicationName;
    }

    public void setPackageName(String packageName) {
        m_packageName = packageName;
    }
}
