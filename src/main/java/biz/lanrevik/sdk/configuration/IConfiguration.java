/*
 * Declares a configuration unit: checks that required values loaded and whether it is critical,
 * reads and clears its log messages, applies and shuts down, runs test and verify checks that may
 * throw ConfigurationException, and keeps a saved flag.
 */
package biz.lanrevik.sdk.configuration;

import biz.lanrevik.sdk.log.LoggerSDK;

import java.util.Collection;
import java.util.HashMap;

public interface IConfiguration
{
    public boolean requiredLoaded();
    
    public boolean isCritical();
    
    public void clearLogs();
    
    public Collection<LoggerSDK.Message> getMessages();
    
    public void apply();
    
    public void shutdown();
    
    public void test(HashMap<String, Object> optional)
            throws ConfigurationException;
    
    public void verify()
            throws ConfigurationException;
    
    public void setSaved(final boolean saved);
    
    public boolean isSaved();
}
