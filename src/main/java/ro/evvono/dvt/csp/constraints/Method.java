/*
 * Ties a result variable to a Java callback. The callback runs only after every argument variable
 * is instantiated, and the value it returns must lie in the result variable's domain, which is
 * then fixed to that value. The variables array holds the result first and the arguments after it.
 * arguments keeps the arguments alone for the callback, the text form and allInstantiated.
 */
package ro.evvono.dvt.csp.constraints;

import java.util.Arrays;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Invokes a function written in Java.
 * <p/>
 * The <code>executor</code> is called in the propagate method once all argument variables are instantiated;
 * its result must be allowed by the first variable, which is then restricted to it.
 */
public class Method extends AbstractConstraint {

    public interface IMethodExecutor {
        /**
         * Receives the argument variables without the result variable; the value of the returned
         * variable is what the result must take.
         */
        Variable callMethod(Variable[] variables);
    }

    private String functionName;
    private IMethodExecutor executor;
    private Variable[] arguments;

    public static AbstractConstraint create(Model model, String name, IMethodExecutor executor, Variable resVar, Variable... variables) {
        return new Method(model, name, executor, resVar, variables).post();
    }

    /**
     * Returns the arguments without the result variable.
     */
    public Variable[] getVariables2() {
        return arguments;
    }

    private Method(Model model, String functionName, IMethodExecutor executor, Variable returnVar, Variable... variables) {
        super(model, variables);
        // The array handed to super is replaced: for example, result r with arguments a and b
        // gives [r, a, b] here and [a, b] in arguments.
        this.variables = new Variable[variables.length + 1];
        System.arraycopy(variables, 0, this.variables, 1, variables.length);
        this.variables[0] = returnVar;
        this.functionName = functionName;
        this.executor = executor;

        arguments = variables;
    }

    @Override
    public boolean propagate(SearchStateTracker trk) {
        // Until every argument is instantiated there is nothing to check, so propagation succeeds
        // without change.
        if (!allInstantiated()) {
            return true;
        }
        Variable returnVar = executor.callMethod(arguments);
        // Example: a = 2, b = 3 and a callback returning 5 fix r to 5 when r's domain is {0..10},
        // and make propagation fail when it is {0..4}.
        if (!variables[0].getDomain().contains(returnVar.value())) {
            return false;
        }
        // A result that is already instantiated and holds the value needs no update.
        if (variables[0].isInstantiated()) {
            return true;
        }
        variables[0].updateDomain(new IntDomain(returnVar.value()), trk);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(variables[0].getName()).append(" = ").append(functionName).append("(");
        sb.append(formatVariables(arguments)).append(')');
        return (isDisabled() ? "[disabled] " : "") + sb.toString();
    }

    private boolean allInstantiated() {
        for (Variable variable : arguments) {
            if (!variable.isInstantiated()) return false;
        }
        return true;
    }

    @Override
    public AbstractConstraint getReifConstraint() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
        // The hash and equals cover the function name and the full variables array in order,
        // result included.
        result = prime * result + Arrays.hashCode(variables);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        Method other = (Method) obj;
        if (functionName == null) {
            if (other.functionName != null) return false;
        } else if (!functionName.equals(other.functionName)) return false;
        if (!Arrays.equals(variables, other.variables)) return false;
        return true;
    }

}
