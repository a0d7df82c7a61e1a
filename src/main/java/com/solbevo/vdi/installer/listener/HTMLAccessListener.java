/*
 * Runs the portal configuration load once when the web application starts and does nothing on
 * shutdown.
 */
package com.solbevo.vdi.installer.listener;

import com.solbevo.vdi.installer.HTMLAccessApp;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Application Lifecycle Listener implementation class HTMLAccessListener
 *
 */
public class HTMLAccessListener implements ServletContextListener {

    /**
     * Default constructor.
     */
    public HTMLAccessListener() {
    }

	/**
     * @see ServletContextListener#contextInitialized(ServletContextEvent) 
     */
	public void contextInitialized(ServletContextEvent servletContextEvent) {
	    // No request exists during startup, so null is passed and init skips clearing any session
	    // attributes.
	    HTMLAccessApp.init(null);
	}

	/**
     * @see ServletContextListener#contextDestroyed(ServletContextEvent)
     */
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}
}
