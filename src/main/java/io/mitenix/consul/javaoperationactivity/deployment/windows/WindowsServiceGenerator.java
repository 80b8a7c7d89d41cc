/*
 * Sets up a Java program as a Windows service by unpacking a bundled wrapper into a per-service
 * folder under the applications directory, writing its wrapper.conf and running the wrapper's
 * install script. The constructor reads every path and the deploy user from the activity's initial
 * configuration once. create then runs the steps in a fixed order: make the folder, unpack, write
 * the configuration, install. The configuration text comes from WrapperConfTemplate, fed a frame
 * built from the service schema and those settings.
 */
package io.mitenix.consul.javaoperationactivity.deployment.windows;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.itrules.Frame;
import io.mitenix.itrules.FrameBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.IntStream;

public class WindowsServiceGenerator {
    private final Service service;
    private final String serviceShortName;
    private final File applicationsDirectory;
    private final File logsDirectory;
    private final File tmpDirectory;
    private final String javaHome;
    private final Activity.System.OperatingSystem os;
    private final String deployUser;

    /**
     * The applications-directory and logs-directory settings go straight into new File, which
     * throws NullPointerException on null, so both must be set. tmp-directory and java-home may be
     * absent.
     */
    public WindowsServiceGenerator(Service service, Activity.Context context) throws Exception {
        this.service = service;
        this.serviceShortName = service.shortName();
        this.os = context.system().operatingSystem();
        this.applicationsDirectory = new File(context.initialConfiguration().get("applications-directory"));
        this.deployUser = context.initialConfiguration().get("deploy-user");
        this.logsDirectory = new File(context.initialConfiguration().get("logs-directory"));
        String tmp = context.initialConfiguration().get("tmp-directory");
        this.tmpDirectory = tmp != null ? new File(tmp) : null;
        this.javaHome = context.initialConfiguration().get("java-home");
    }

    /**
     * A failure in any step is logged and rethrown unchanged, so the later steps do not run. debug
     * only decides whether the debug port goes into the configuration.
     */
    public void create(boolean debug) throws Exception {
        try {
            Logger.info("Creating service...");
            File dir = applicationDirectory();
            dir.mkdirs();
            installWrapper(dir);
            configWrapper(dir, debug);
            installService(dir);
        } catch (Exception e) {
            Logger.error(e);
            throw e;
        }
    }

    private void installWrapper(File dir) throws Exception {
        File wrapper = new File(dir, "wrapper.tar");
        // An existing wrapper.tar in the service folder marks the wrapper as already unpacked. A
        // repeated create then skips extraction but still renders the configuration and runs the
        // install script again.
        if (wrapper.exists()) return;
        decompress(wrapper, dir);
    }

    private void configWrapper(File dir, boolean debug) throws IOException {
        String render = new WrapperConfTemplate().render(frame(debug));
        File file = new File(dir, "win64" + File.separator + "wrapper.conf");
        file.getParentFile().mkdirs();
        os.fileSystem().writeString(file.getAbsolutePath(), render);
    }

    private void installService(File dir) throws Exception {
        File installService = new File(dir, "win64" + File.separator + "InstallService.bat");
        // Runs last, once the wrapper files and wrapper.conf are in the win64 folder, calling the
        // script by absolute path and logging what the runner returns.
        Logger.info(os.processRunner().execute(List.of(installService.getAbsolutePath()), 5));
    }

    private void decompress(File tar, File dir) throws IOException {
        // The bundled archive is first copied from the classpath into the tar file. The output is
        // closed before GZipUncompress.uncompressTarGZ unpacks the tar into dir. A missing
        // resource fails with IOException before anything is written.
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("wrapper.tar")) {
            if (stream != null) {
                try (OutputStream output = new FileOutputStream(tar)) {
                    copy(stream, output);
                }
                GZipUncompress.uncompressTarGZ(tar, dir);
            } else throw new IOException("Resource wrapper.tar not found");
        }
    }

    private File applicationDirectory() {
        return new File(applicationsDirectory, serviceShortName).getAbsoluteFile();
    }

    private Frame frame(boolean debug) {
        // The keys below are always set. The temp directory, debug port, main class, classpath
        // prefix and memory sizes are added only when present, and memory sizes only when above
        // zero. Quotes are stripped from java-home, so "C:\jdk" becomes C:\jdk and the template
        // writes C:\jdk\bin\java. Without java-home, the running JVM's java.home is used.
        final FrameBuilder builder = new FrameBuilder("wrapper")
                .add("artifact", serviceShortName)
                .add("artifactFile", service.artifact().artifactId() + "-" + service.artifact().version())
                .add("service", serviceName())
                .add("applicationsDirectory", applicationsDirectory.getAbsolutePath())
                .add("logsDirectory", logsDirectory.getAbsolutePath())
                .add("java", javaHome != null ? javaHome.replace("\"", "") : System.getProperty("java.home"))
                .add("managementPort", service.managementPort())
                .add("parameter", parameters());
        if (tmpDirectory != null) builder.add("tmp", tmpDirectory.getAbsolutePath());
        if (debug) builder.add("debug", service.debugPort());
        if (service.artifact().mainClass() != null) builder.add("mainClass", service.artifact().mainClass());
        if (service.artifact().classpathPrefix() != null)
            builder.add("classpathDirectory", service.artifact().classpathPrefix());
        if (service.requirements() != null && service.requirements().minMemory() > 0)
            builder.add("minMemory", service.requirements().minMemory());
        if (service.requirements() != null && service.requirements().maxMemory() > 0)
            builder.add("maxMemory", service.requirements().maxMemory());
        return builder.toFrame();
    }

    private String serviceName() {
        // With deploy user ops and artifact id billing this gives ops-billing, which the template
        // uses for both APP_NAME and APP_SERVICE_NAME.
        return deployUser + "-" + service.artifact().artifactId();
    }

    private Frame[] parameters() {
        final List<Service.Parameter> parameters = service.parameterList();
        // Numbering starts at 2 because the template puts the main class in
        // wrapper.app.parameter.1, so two parameters get indices 2 and 3. An empty list gives an
        // empty array.
        return IntStream.range(0, parameters.size()).mapToObj(index -> new FrameBuilder("parameter")
                        .add("index", index + 2)
                        .add("name", parameters.get(index).name())
                        .add("value", parameters.get(index).value())
                        .toFrame()).
                toArray(Frame[]::new);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read in each pass.
     * Neither stream is closed here, so the caller owns both.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
