/*
 * The SDK's short example: loads the policy bundle from a runtime server, evaluates a few targets
 * of stubs/bundle.json locally and prints a forced full decision trace. See the README to run it
 * against the stand-in server in stubs/.
 */
import com.garvelor.sdk.client.RuntimeClient;
import com.garvelor.sdk.client.RuntimeClientConfig;
import com.garvelor.sdk.engine.TraceFormatter;
import com.garvelor.sdk.errors.GarvelorException;
import com.garvelor.sdk.types.DecisionTrace;
import com.garvelor.sdk.types.DecisionTraceCompact;
import com.garvelor.sdk.types.DecisionTraceFull;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.Target;
import com.garvelor.sdk.types.TraceLevel;
import com.garvelor.sdk.types.TraceOptions;

import java.util.Map;

public final class RuntimeExample {
    public static void main(String[] args) throws Exception {
        // The example takes exactly two arguments, the server base URL and the runtime key, and
        // exits with status 2 for any other count.
        if (args.length != 2) {
            System.err.println("usage: RuntimeExample BASE_URL RUNTIME_KEY");
            System.exit(2);
        }
        // With parseCustomEffect(true), Custom decisions carry the parsed JSON of their value as
        // well as the raw string. The trace callback prints every trace event the client emits.
        RuntimeClientConfig cfg = RuntimeClientConfig.builder(args[0], args[1])
            .parseCustomEffect(true)
            .onDecisionTrace(e -> {
                // Events carry a rule list only at FULL level, so the forced FULL trace below
                // takes the DecisionTraceFull branch. Lower levels send rules() as null and are
                // wrapped as compact traces.
                DecisionTrace t = e.rules() == null
                    ? new DecisionTraceCompact(e.traceId(), e.sampled(), e.ts(), e.target(), e.summary(), e.winner())
                    : new DecisionTraceFull(e.traceId(), e.sampled(), e.ts(), e.target(), e.summary(), e.winner(), e.rules());
                // FormatOpts(true, true) prints several lines and lists each discarded rule with
                // its reason, instead of the default single line.
                System.out.println(TraceFormatter.format(t, new TraceFormatter.FormatOpts(true, true)));
            })
            .build();

        RuntimeClient<RuntimeBundleV1> client = new RuntimeClient<>(cfg);
        // Until warmStart has loaded a bundle, evaluate finds nothing cached and returns the
        // default deny. start() then keeps polling for newer bundles.
        client.warmStart();
        client.start();
        System.out.println("loaded bundle " + client.getCached().meta());

        Target checkout = new Target("payments", "checkout", "create");
        System.out.println("pro order of 250:   " + client.evaluate(checkout, Map.of("plan", "pro", "amount", 250)));
        System.out.println("free order of 250:  " + client.evaluate(checkout, Map.of("plan", "free", "amount", 250)));
        // The same pro order of 250 gains a country key, and this is matched by the bundle's
        // blocked-countries rule.
        System.out.println("order from KP:      " + client.evaluate(checkout, Map.of("plan", "pro", "amount", 250, "country", "KP")));
        System.out.println("report export:      " + client.evaluate(new Target("reports", "export", "run"), Map.of()));
        System.out.println("beta dashboard:     " + client.evaluate(new Target("web", "dashboard", "view"), Map.of("role", "beta")));
        try {
            // "email" is not among the default allowed context keys. Evaluation therefore throws a
            // GarvelorException instead of returning a decision.
            client.evaluate(checkout, Map.of("email", "someone@example.com"));
        } catch (GarvelorException e) {
            System.out.println("refused context:    " + e.getMessage());
        }

        System.out.println("traced large order:");
        // The forced FULL level produces a trace whatever the sampling settings, and the
        // onDecisionTrace callback above prints it. An amount of 5000 makes checkout throttle in
        // the sample bundle.
        client.evaluateWithTrace(checkout, Map.of("plan", "pro", "amount", 5000), TraceOptions.forced(TraceLevel.FULL));

        System.out.println("status: " + client.getStatus());
        client.stop();
    }
}
