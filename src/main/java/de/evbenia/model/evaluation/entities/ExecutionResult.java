/*
 * Carries an evaluation outcome that may hold both a list of result segments and a problem message
 * at once. Results accumulate through addResult and problems through addProblems, which folds a
 * second problem into one cover message. getFirstResult and hasProblems both read this shared
 * state.
 */
package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Internally used to hold either an {@link EvaluationResultSegment} (the first)
 * or an {@link Message error}.
 */
public class ExecutionResult {

    public List<EvaluationResultSegment> toSelect;
    public Message problems;
    /**
     * hasCover marks that problems is a cover message built by addProblems. cover marks an
     * instance built from a bare message, whose problems count only once that message is
     * non-empty.
     */
    private boolean hasCover, cover;

    public ExecutionResult() {
        // nothing to do here...
    }

    /**
     * Creates a cover message.
     * 
     * @param msg
     */
    public ExecutionResult(final II18nMsg msg) {
        this(null, msg);
        // Set after delegating, so that hasProblems treats an empty cover message as no problem.
        cover = true;
    }

    public ExecutionResult(final List<EvaluationResultSegment> toSelect, final II18nMsg msg) {
        this(toSelect, Message.createInfoMessage(msg));
    }

    public ExecutionResult(final List<EvaluationResultSegment> toSelect, final Message problems) {
        this.toSelect = toSelect;
        this.problems = problems;
    }
    
    public EvaluationResultSegment getFirstResult(final boolean ignoreProblems) {
        if (toSelect != null 
                && (problems == null || ignoreProblems)
                && !toSelect.isEmpty()) {
            return toSelect.get(0);
        }
        return null;
    }
    
    public void addProblems(final Message problem) {
        
        if (problem == null) {
            return;
        }

        if (problems == null) {
            problems = problem;
        } else {
            // On the second problem a new cover is made and the first problem is moved into it.
            // From the third problem on, the existing cover is reused, so messages are never
            // nested more than one level deep.
            Message cover = !hasCover ? Message.createCoverMessage(this, EvaluationMessage.CannotEvaluate) : problems;
            
            if (!hasCover) {
                cover.add(problems);
            }
            
            cover.add(problem);
            
            problems = cover;
            hasCover = true;
        }
    }

    public boolean hasProblems() {
        // A message from the cover constructor counts only when it is non-empty; any other
        // non-null message always counts.
        if (problems != null && (!cover || !problems.isEmpty())) {
            return true;
        }
        return false;
    }

    public void addResult(final EvaluationResultSegment result) {
        if (result != null) {
            if (toSelect == null) {
                toSelect = new ArrayList<EvaluationResultSegment>();
            }
            toSelect.add(result);
        }
    }
}
