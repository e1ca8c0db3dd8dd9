/*
 * Renders a decision trace as text. The first line holds the trace id, the sampling flag and the
 * summary counts, and the next names the winning rule or says none won. For full traces, when
 * requested, one line follows for each rule that did not match. The lines are joined with newlines
 * or with " | ", depending on the options.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.DecisionTrace;
import com.garvelor.sdk.types.DecisionTraceCompact;
import com.garvelor.sdk.types.DecisionTraceFull;
import com.garvelor.sdk.types.TraceRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure function: formats a {@link DecisionTrace} to a human-readable string.
 */
public final class TraceFormatter {

    /**
     * multiline chooses the newline separator. includeDiscarded adds the unmatched rules, but it
     * has an effect only for DecisionTraceFull.
     */
    public record FormatOpts(boolean multiline, boolean includeDiscarded) {
        public static FormatOpts defaults() {
            return new FormatOpts(false, false);
        }
    }

    private TraceFormatter() {}

    /**
     * trace and its summary must be non-null, because the header dereferences both
     * unconditionally.
     */
    public static String format(DecisionTrace trace, FormatOpts opts) {
        ArrayList<String> lines = new ArrayList<>();

        String hdr =
            "[garvelor] traceId="
            + trace.traceId()
            + " sampled="
            + trace.sampled()
            + " policies="
            + trace.summary().policiesSeen()
            + " rules="
            + trace.summary().rulesSeen()
            + " matched="
            + trace.summary().matched();
        lines.add(hdr);

        if (trace.winner() != null) {
            DecisionTraceCompact.TraceWinner w = trace.winner();
            lines.add(
                "winner \u2192 policy="
                + w.policyKey()
                + " rule="
                + w.ruleId()
                + " effect="
                + w.effectType()
                + " priority="
                + w.priority()
            );
        } else {
            lines.add("winner \u2192 none (default decision)");
        }

        // A compact trace carries no rule list, so discarded rules appear only for a full trace
        // with the option set. If every rule matched, no "discarded rules:" heading is written.
        if (trace instanceof DecisionTraceFull full && opts.includeDiscarded()) {
            List<TraceRule> discarded = full.rules().stream().filter(r -> !r.matched()).toList();
            if (!discarded.isEmpty()) {
                lines.add("discarded rules:");
                for (TraceRule r : discarded) {
                    // A null effect type prints as "?", while a null discarded reason prints as
                    // "null" through string concatenation.
                    lines.add(
                        "- policy="
                        + r.policyKey()
                        + " rule="
                        + r.ruleId()
                        + " effect="
                        + (r.effectType() != null ? r.effectType() : "?")
                        + " reason="
                        + r.discardedReason()
                    );
                }
            }
        }

        // Single-line output joins with " | ", for example "[garvelor] traceId=... | winner → none
        // (default decision)".
        return opts.multiline() ? String.join("\n", lines) : String.join(" | ", lines);
    }

    /**
     * The defaults give single-line output without discarded rules.
     */
    public static String format(DecisionTrace trace) {
        return format(trace, FormatOpts.defaults());
    }
}
