package com.torsavio.dsp.framework;

public interface ServiceReference {
    public int getServiceId();

    public String getServiceName();

    public String getDescription();

    public Object getService2();

    /**
     * Same as {@link #getService2()}.
     */
    default Object getService() {
        return getService2();
    }

    public int getRanking();

    public void setRanking(int i);

    public Object getProperty(String name);

    public void setProperty(String name, Object value);

    /**
     * The default is typed String while the result is typed Object.
     */
    public Object getPropertyOrDefault(String name, String defaultValue);

    public Object getAttribute(String name);

    /**
     * The service's instance for a key (see getProperty).
     */
    default Object getService(String key) {
        return getProperty(key);
    }

    /**
     * The service's instance for a key and a source (see getPropertyOrDefault).
     */
    default Object getServiceForSource(String key, String source) {
        return getPropertyOrDefault(key, source);
    }
}
