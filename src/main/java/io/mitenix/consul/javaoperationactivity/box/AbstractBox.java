/*
 * Base Box that holds a configuration parsed from command-line arguments and drives the start and
 * stop sequences. At each phase it calls the owner's hook first, when an owner is set, and then
 * its own. start sets up the connector, then runs beforeStart, startServices and afterStart. stop
 * runs beforeStop, stopServices and afterStop. Subclasses supply the four abstract hooks and may
 * override the protected init steps, which do nothing by default.
 */
package io.mitenix.consul.javaoperationactivity.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.logger.Formatter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractBox extends Box {
    /**
     * Shared with subclasses and returned by configuration().
     */
    protected JavaOperationActivityConfiguration configuration;

    public AbstractBox(String[] args) {
        this(new JavaOperationActivityConfiguration(args));
    }

    public AbstractBox(JavaOperationActivityConfiguration configuration) {
        this.configuration = configuration;
        initJavaLogger();
    }

    @Override
    public JavaOperationActivityConfiguration configuration() {
        return this.configuration;
    }

    /**
     * Ignores its argument and returns this, so call chains still work.
     */
    @Override
    public Box put(Object o) {
        return this;
    }

    @Override
    public abstract void beforeStart();

    @Override
    public Box start() {
        // The connector is set up before any hook runs, including the owner's.
        initConnector();
        if (owner != null) owner.beforeStart();
        beforeStart();
        if (owner != null) owner.startServices();
        startServices();
        if (owner != null) owner.afterStart();
        afterStart();
        return this;
    }

    @Override
    public abstract void afterStart();

    @Override
    public abstract void beforeStop();

    @Override
    public void stop() {
        // Follows the same owner-then-self order as start; nothing here undoes initConnector.
        if (owner != null) owner.beforeStop();
        beforeStop();
        if (owner != null) owner.stopServices();
        stopServices();
        if (owner != null) owner.afterStop();
        afterStop();
    }

    @Override
    public void stopServices() {}

    @Override
    public abstract void afterStop();

    @Override
    public void startServices() {
        // Runs in a fixed order; the private steps are empty, and only the protected ones can be
        // changed by overriding.
        initUI();
        initAgenda();
        initRestServices();
        initSoapServices();
        initJmxServices();
        initTerminal();
        initMessagingServices();
        initSentinels();
        initSlackBots();
        initWorkflow();
        initCli();
    }

    private void initRestServices() {}

    private void initSoapServices() {}

    private void initMessagingServices() {}

    private void initJmxServices() {}

    private void initSlackBots() {}

    private void initUI() {

    }

    protected void initConnector() {}

    protected void initTerminal() {}

    protected void initSentinels() {}

    protected void initWorkflow() {

    }

    protected void initAgenda() {}

    protected void initCli() {}

    /**
     * Turning off parent handlers keeps records from also reaching the root logger's console
     * handler. Each construction adds one more handler to the global logger, so two boxes in one
     * JVM print each record twice.
     */
    protected void initJavaLogger() {
        Logger javaLogger = Logger.getGlobal();
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.INFO);
        handler.setFormatter(new Formatter());
        javaLogger.setUseParentHandlers(false);
        javaLogger.addHandler(handler);
    }

    /**
     * Returns null instead of throwing: "a b" fails URI parsing, and a relative URI such as "foo"
     * makes toURL throw IllegalArgumentException.
     */
    public static URL url(String url) {
        try {
            return new URI(url).toURL();
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
