/*
 * Serves a project folder over HTTP with an embedded Jetty server. The port comes from
 * PortSingleton at construction. start registers a CGI servlet for *.pl and *.cgi paths and a
 * static file servlet for everything else, then begins listening. Calls go in the order construct,
 * start, stop.
 */
package com.daldalia.capi.cgi;

import com.daldalia.capi.utils.PortSingleton;

import java.io.File;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.ServletHolder;

public class JettyFacade {
    private final Server mServer;
    private final File documentRoot;

    public JettyFacade(File documentRoot) {
        this.documentRoot = documentRoot;

        int servicePort = PortSingleton.getNextPort();

        mServer = new Server(servicePort);
        // Lets JVM shutdown stop the server even if stop is never called.
        mServer.setStopAtShutdown(true);
    }

    public void start() throws Exception {
        final Context context = new Context(mServer, "/", Context.SESSIONS);

        final CGIServlet cgiServlet = new CGIServlet(this.documentRoot);

        ServletHolder cgiServletHolder = new ServletHolder(cgiServlet);

        context.addServlet(cgiServletHolder, "*.pl");
        context.addServlet(cgiServletHolder, "*.cgi");

        final DefaultServlet defaultServlet = new DefaultServlet();
        ServletHolder holder = new ServletHolder(defaultServlet);
        // Static files are served from the document root with folder listings turned off.
        holder.setInitParameter("dirAllowed","false");
        holder.setInitParameter("resourceBase",this.documentRoot.getPath());

        context.addServlet(holder, "/");

        mServer.start();
    }

    public void stop() throws Exception {
        mServer.stop();
    }
}
