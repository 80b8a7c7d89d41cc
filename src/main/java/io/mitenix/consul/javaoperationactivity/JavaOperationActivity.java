/*
 * Checks that the activity's startup configuration is complete, then runs an operation service
 * together with scheduled sentinels. configure must run first: it keeps the context and store,
 * builds the service and scheduler, and checks that all eight required keys are present. On
 * systems whose name does not contain "Microsoft", it also checks that the deploy user exists as
 * an operating-system principal. onStart gives the scheduler to the sentinels before starting
 * schedules and then the service, and onStop shuts schedules before stopping the service. Each
 * lifecycle method catches exceptions and reports the outcome as a Result.
 */
package io.mitenix.consul.javaoperationactivity;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.sentinels.Sentinels;
import io.mitenix.consul.javaoperationactivity.service.JavaOperationService;

import java.nio.file.FileSystems;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JavaOperationActivity implements Activity {
    public static final String ID = "java-operation-activity";

    /**
     * Filled by the constructor; configure fails unless the initial configuration has a key for
     * every entry.
     */
    private final Set<String> requiredParameters = new HashSet<>();
    private Context context;
    private Store store;
    private JavaOperationService operationService;
    private AlexandriaScheduler scheduler;

    public JavaOperationActivity() {
        requiredParameters.add("applications-directory");
        requiredParameters.add("applications-workspace");
        requiredParameters.add("logs-directory");
        requiredParameters.add("tmp-directory");
        requiredParameters.add("deploy-user");
        requiredParameters.add("deploy-group");
        requiredParameters.add("local-repository");
        requiredParameters.add("java-home");
    }

    public String id() {
        return ID;
    }

    @Override
    public Result configure(Context context, Store store) {
        this.context = context;
        this.store = store;
        operationService = new JavaOperationService(this.id(), context, store);
        scheduler = new AlexandriaScheduler(this.id());
        // One missing key is enough to make the result false, but the checks below still run.
        boolean finalResult = requiredParameters.stream().allMatch(context.initialConfiguration()::containsKey);
        try {
            // The user lookup is skipped entirely on systems whose name contains "Microsoft".
            if (!context.system().operatingSystem().name().contains("Microsoft")) {
                // A null value here also fails the check, even though containsKey above already
                // passed for this key.
                String user = context.initialConfiguration().get("deploy-user");
                if (user == null) finalResult = false;
                else FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(user);
            }
        } catch (Exception e) {
            // lookupPrincipalByName throws when no such user exists, which lands here and fails
            // configuration.
            Logger.error("Required user is not created: " + e.getMessage());
            finalResult = false;
        }
        // Missing keys and a missing user both produce this same message.
        if (!finalResult) return new Result(false, "Required parameters are not completed");
        return new Result(true, "Configured successfully");
    }

    @Override
    public Map<String, String> currentConfiguration() {
        // context is only set by configure, so calling this first throws NullPointerException.
        return context.initialConfiguration();
    }

    @Override
    public Result onStart() {
        try {
            // Sentinels get the scheduler before its schedules start; an exception at any step
            // skips the rest and returns a failed Result.
            Sentinels.init(this.id(), scheduler, context, store);
            scheduler.startSchedules();
            operationService.start();
            return new Result(true, "Started successfully");
        } catch (Exception e) {
            Logger.error(e);
            return new Result(false, "Started error: " + e.getMessage());
        }
    }

    @Override
    public Result onStop() {
        try {
            // The null check covers a scheduler that configure never created; operationService has
            // no such check, so its NullPointerException would be caught and reported as a failed
            // Result.
            if (scheduler != null) scheduler.shutdownSchedules();
            operationService.stop();
            return new Result(true, "Stopped successfully");
        } catch (Exception e) {
            Logger.error(e);
            return new Result(false, "Stopped error: " + e.getMessage());
        }
    }

    public static void main(String[] args) {

    }
}
