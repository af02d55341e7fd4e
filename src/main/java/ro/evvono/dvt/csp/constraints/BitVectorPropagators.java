/*
 * Supplies interval and bit-pattern reasoning for operator constraints. Static helpers compute
 * corner bounds of products and quotients, floor and ceiling division, prime factors and divisor
 * sets, two's-complement wrapping and bit reductions. Each nested propagator stores the search
 * context and its variables when built. Its isSatisfied reads the current IntDomains and computes
 * a missing value exactly where enough operands are instantiated; otherwise it narrows bounds or
 * bit patterns, writing each change through Variable.updateDomain with that context and returning
 * false on an inconsistency. MultiplyPropagator passes fixed products to propagateMultiplyInverse
 * and divideDomains, and RemainderPropagator installs a random-candidate delegate on its
 * numerator.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;

import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.BitDomain;
import ro.evvono.dvt.csp.variables.BoolVariable;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IRandomDelegate;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Registry of the bit-vector arithmetic, bitwise, logical and selection
 * propagators used to enforce operator constraints during constraint
 * propagation.
 *
 * <p>Each propagator class is a {@link Satisfiable} that, given the current
 * {@link SearchStateTracker}, attempts to narrow the variable domains of the
 * operands it relates. Propagators report {@code false} to signal that the
 * current domain configuration is inconsistent; they may also fix variables
 * that become instantiated as a result of propagation.</p>
 */
public class BitVectorPropagators {

    /**
     * Prevent instantiation.
     */
    private BitVectorPropagators() {
    }

    /**
     * Compute {@code log_base(value)} rounded to the nearest integer.
     * Returns {@code value} (unchanged) if either logarithm is NaN or infinite.
     *
     * @param value the value whose logarithm is computed.
     * @param base the base of the logarithm.
     * @return {@code round(ln(value) / ln(base))} or {@code value} on invalid
     * input.
     */
    private static BigInteger logBase(BigInteger value, BigInteger base) {
        // Compute values separately so that they could be used to check if
        // conversion was done from a valid number
        double val = Math.log(value.doubleValue());
        double bs = Math.log(base.doubleValue());
        // Checking both logarithms catches a zero argument (negative infinity) and a negative one
        // (NaN) on either side. Rounding to the nearest integer absorbs floating error, so a
        // quotient just below an integer still gives that integer. Example: value 1000 and base 10
        // give ln 1000 / ln 10 = 3, so 3 is returned; value 8 and base 2 give 3 as well.
        if (!Double.isNaN(val) && !Double.isNaN(bs) && !Double.isInfinite(val) && !Double.isInfinite(bs)) {
            return BigInteger.valueOf(Math.round(val / bs));
        }
        return value;
    }

    /**
     * Compute the {@code n}-th root of {@code value} rounded to the nearest
     * integer. Returns {@code value} unchanged when its logarithm is NaN.
     *
     * @param value the value to extract the root from.
     * @param n the degree of the root.
     * @return {@code round(value^(1/n))} or {@code value} on invalid input.
     */
    private static BigInteger nthRoot(BigInteger value, BigInteger n) {
        double val = Math.log(value.doubleValue());
        // A zero value gives negative infinity here, not NaN, so it passes this test; e raised to
        // negative infinity is 0, so zero maps to 0. Only negative values come back unchanged.
        if (Double.isNaN(val)) {
            return value;
        }
        // The root is formed as e^(ln(value) / n) in double precision and then rounded. Example:
        // value 27 and n 3 give e^(ln 3) = 3. The result of floating arithmetic may be off by one
        // for large values, which is why PowerPropagator confirms a root by raising it back to the
        // exponent before fixing the base.
        return BigInteger.valueOf(Math.round(Math.pow(Math.E, val / n.doubleValue())));
    }

    /**
     * Build an {@link Iterable} that walks the given list in reverse index
     * order (last element first).
     *
     * @param list the list to iterate backwards.
     * @return an iterable yielding elements from last to first.
     */
    private static final <T> Iterable<T> reversed(final List<T> list) {
        return () -> new Iterator<T>() {
            int i = list.size() - 1;

            @Override
            public boolean hasNext() {
                return i >= 0;
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return list.get(i--);
            }
        };
    }
    
    /**
     * Clamp a value to {@code [IntDomain.MIN_DOMAIN_VALUE, IntDomain.MAX_DOMAIN_VALUE]}.
     *
     * @param value the value to clamp.
     * @return a value within the supported domain bounds.
     */
    private static BigInteger clampToDomain(BigInteger value) {
        // Keeps corner products and quotients inside the supported range, e.g. a product above
        // MAX_DOMAIN_VALUE becomes MAX_DOMAIN_VALUE before the min and max comparisons.
        return IntDomain.MIN_DOMAIN_VALUE.max(IntDomain.MAX_DOMAIN_VALUE.min(value));
    }
    
    /**
     * Return the smallest of the provided values.
     *
     * @param values one or more values (must be non-empty).
     * @return the minimum value.
     */
    private static BigInteger minOf(BigInteger... values) {
        // values[0] is read without a length check, so an empty array throws
        // ArrayIndexOutOfBoundsException; each call in this class passes two values.
        BigInteger min = values[0];
        for (int i = 1; i < values.length; i++) {
            min = min.min(values[i]);
        }
        
        return min;
    }
    
    /**
     * Return the largest of the provided values.
     *
     * @param values one or more values (must be non-empty).
     * @return the maximum value.
     */
    private static BigInteger maxOf(BigInteger... values) {
        // Same contract as minOf: the first element seeds the result and the array must not be
        // empty.
        BigInteger max = values[0];
        for (int i = 1; i < values.length; i++) {
            max = max.max(values[i]);
        }
        
        return max;
    }
    
    /**
     * Compute bounds of {@code multiplicand * multiplier} from interval domains
     * and intersect with {@code result}. Only removes zero from
     * {@code result} when neither operand can be zero.
     */
    private static IntDomain multiplyDomains(IntDomain result, IntDomain multiplicand, IntDomain multiplier) {
        // When neither interval holds zero the product cannot be zero, so only zero is removed
        // from result and its bounds are returned as they are.
        if (!multiplicand.contains(BigInteger.ZERO) && !multiplier.contains(BigInteger.ZERO)) {
            return result.remove(BigInteger.ZERO);
        }
        // Otherwise the product interval is spanned by the four corner products of the operand
        // bounds, each clamped before comparing. Example: [-2,3] times [4,5] gives corners -8,
        // -10, 12 and 15, so the minimum is -10.
        BigInteger minimum = clampToDomain(multiplicand.getLowerBound().multiply(multiplier.getLowerBound()));
        BigInteger possibleMin = clampToDomain(multiplicand.getLowerBound().multiply(multiplier.getUpperBound()));
        
        minimum = minOf(minimum, possibleMin);
        
        possibleMin = clampToDomain(multiplicand.getUpperBound().multiply(multiplier.getLowerBound()));
        minimum = minOf(minimum, possibleMin);
        
        possibleMin = clampToDomain(multiplicand.getUpperBound().multiply(multiplier.getUpperBound()));
        minimum = minOf(minimum, possibleMin);
        
        // The maximum takes the same four corners, since with negative bounds any corner can be
        // the extreme; in the example above it is 15, so result is intersected with [-10,15].
        BigInteger maximum = clampToDomain(multiplicand.getLowerBound().multiply(multiplier.getLowerBound()));
        BigInteger possibleMax = clampToDomain(multiplicand.getLowerBound().multiply(multiplier.getUpperBound()));
        
        maximum = maxOf(maximum, possibleMax);
        
        possibleMax = clampToDomain(multiplicand.getUpperBound().multiply(multiplier.getLowerBound()));
        maximum = maxOf(maximum, possibleMax);
        
        possibleMax = clampToDomain(multiplicand.getUpperBound().multiply(multiplier.getUpperBound()));
        
        maximum = maxOf(maximum, possibleMax);
        
        return result.intersect(minimum, maximum);
    }

    /**
     * Shift a value left by {@code nofShifts} bit positions.
     */
    private static BigInteger shiftLeftValue(BigInteger value, int nofShifts) {
        return value.shiftLeft(nofShifts);
    }

    /**
     * Compute bounds of {@code valueOperand << shiftAmount} and intersect with
     * {@code result}.
     */
    private static IntDomain shiftLeftDomains(IntDomain result, IntDomain valueOperand, IntDomain shiftAmount) {
        BigInteger minimum = clampToDomain(
                shiftLeftValue(valueOperand.getLowerBound(), shiftAmount.getLowerBound().intValueExact()));
        BigInteger possibleMin = clampToDomain(
                shiftLeftValue(valueOperand.getLowerBound(), shiftAmount.getUpperBound().intValueExact()));

        minimum = minOf(minimum, possibleMin);

        possibleMin = clampToDomain(
                shiftLeftValue(valueOperand.getUpperBound(), shiftAmount.getLowerBound().intValueExact()));
        minimum = minOf(minimum, possibleMin);

        possibleMin = clampToDomain(
                shiftLeftValue(valueOperand.getUpperBound(), shiftAmount.getUpperBound().intValueExact()));
        minimum = minOf(minimum, possibleMin);

        BigInteger maximum = clampToDomain(
                shiftLeftValue(valueOperand.getLowerBound(), shiftAmount.getLowerBound().intValueExact()));
        BigInteger possibleMax = clampToDomain(
                shiftLeftValue(valueOperand.getLowerBound(), shiftAmount.getUpperBound().intValueExact()));

        maximum = maxOf(maximum, possibleMax);

        possibleMax = clampToDomain(
                shiftLeftValue(valueOperand.getUpperBound(), shiftAmount.getLowerBound().intValueExact()));
        maximum = maxOf(maximum, possibleMax);

        possibleMax = clampToDomain(
                shiftLeftValue(valueOperand.getUpperBound(), shiftAmount.getUpperBound().intValueExact()));
        maximum = maxOf(maximum, possibleMax);

        return result.intersect(minimum, maximum);
    }

    /**
     * Solve {@code multiplicand == target * multiplier} for {@code target}
     * when both {@code multiplicand} and {@code multiplier} are instantiated.
     */
    private static boolean propagateMultiplyInverse(SearchStateTracker context, Variable target, Variable multiplicand, Variable multiplier) {
        // Only the fully determined case is handled: callers pass the product as multiplicand and
        // the known factor as multiplier, and both must be instantiated, otherwise
        // UnsupportedOperationException is thrown.
        if (multiplicand.isInstantiated() && multiplier.isInstantiated()) {
            IntDomain lh_domain = (IntDomain) multiplicand.getDomain();
            IntDomain rh_domain = (IntDomain) multiplier.getDomain();
            IntDomain result_domain = (IntDomain) target.getDomain();

            // With a zero factor every target gives product zero, so the constraint holds exactly
            // when the product is zero, and the target is left unchanged.
            if (rh_domain.value().equals(BigInteger.ZERO)) {
                return lh_domain.value().equals(BigInteger.ZERO);
            }

            BigInteger dividend = lh_domain.value();
            BigInteger divisor = rh_domain.value();

            // Fast convergence skips wrap-around reasoning and takes the truncated, clamped
            // quotient as the only candidate. Example: product 21 and factor 4 give target 5,
            // which must lie in the target's domain.
            if (target.getModel().isFastConvergence()) {
                BigInteger fast_result = clampToDomain(lh_domain.value().divide(rh_domain.value()));
                if (!result_domain.contains(fast_result)) {
                    return false;
                }
                target.updateDomain(new IntDomain(fast_result), context);
                return true;
            }

            // Check if divisor is a power of 2
            if (divisor.bitCount() == 1 && divisor.compareTo(BigInteger.ONE) > 0) {
              // For a factor 2^k above one, the product is the target shifted left by k within the
              // width w, so the target's low (w - k) bits equal the product shifted right by k,
              // while its top k bits are shifted out and stay free.
              int shiftAmount = divisor.getLowestSetBit();
              // Mask of the bits that remain after shifting the dividend right
              BigInteger mask = BigInteger.ONE.shiftLeft(Math.min(multiplicand.nofBits(), IntDomain.INTEGER_NOF_BITS) - shiftAmount).subtract(BigInteger.ONE);
              // Example: width 8 and factor 4 give k 2 and mask 2^6 - 1 = 63; a product of 20
              // gives the pattern 5 that the target's low six bits must carry, passed with the
              // mask to BitDomain.fromMask.
              BigInteger value = dividend.shiftRight(shiftAmount);
              IntDomain fillDomain = BitDomain.fromMask(result_domain, value, mask);
              // An empty domain means no target value carries the required low bits, an
              // inconsistency.
              if (fillDomain.isEmpty()) {
                return false;
              }
              target.updateDomain(fillDomain, context);

              return true;
            }

            // Dividing both sides by their common factor keeps the equation solvable by a modular
            // inverse when the factor shared bits with the product. Example: product 21 and factor
            // 3 reduce to 7 and 1.
            BigInteger gcd = dividend.gcd(divisor);
            if (BigInteger.ONE.compareTo(gcd) < 0) {
                dividend = dividend.divide(gcd);
                divisor = divisor.divide(gcd);

            }
            // Arithmetic is modulo 2^w, w being the factor's width capped at INTEGER_NOF_BITS;
            // multiplying the product by the factor's inverse modulo 2^w undoes the
            // multiplication. Example: w 8, product 5, factor 3: the inverse of 3 is 171, 5 * 171
            // = 855, which wraps to 87 on an 8-bit unsigned target, and 87 * 3 = 261 = 5 modulo
            // 256.
            BigInteger modulus = BigInteger.ONE.shiftLeft(Math.min(multiplier.nofBits(), IntDomain.INTEGER_NOF_BITS));
            BigInteger result;
            try {
                result = dividend.multiply(divisor.modInverse(modulus));
            } catch (ArithmeticException e) {
                // modInverse throws ArithmeticException when the reduced factor is still even and
                // so has no inverse modulo a power of two; that case returns false.
                return false;
            }
            // Check sign
            if (result.signum() > 0 && divisor.signum() < 0) {
                // modInverse yields a non-negative value, so for a negative factor the positive
                // result is moved into the negative range: its remainder modulo 2^w minus 2^w.
                result = result.divideAndRemainder(modulus)[1].subtract(modulus);
            }

            // The candidate is wrapped to the target's own width and signedness before the
            // membership test, so it is compared in the target's representation.
            result = wrapToBits(result, target.isSigned(), target.nofBits());

            if (!result_domain.contains(result)) {
                return false;
            }
            target.updateDomain(new IntDomain(result), context);
            return true;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /** Shrink {@code target} to values reachable by dividing {@code dividend} by {@code divisor} intervals. */
    private static IntDomain divideDomains(IntDomain target, IntDomain dividend, IntDomain divisor) {
        // A divisor interval holding zero gives no usable quotient bound, so the target is
        // returned unchanged.
        if (divisor.contains(BigInteger.ZERO)) {
            // Do not care.
            return target;
        }
        // Past the first test zero is excluded, yet the bounds may still lie on both sides of it,
        // as in a divisor domain {-3..-1, 1..3}. Divisors of magnitude one then sit between the
        // bounds, so the dividend bounds and their negations (quotients by 1 and -1) join the four
        // corner quotients as candidates.
        if (divisor.getUpperBound().compareTo(BigInteger.ZERO) >= 0 && divisor.getLowerBound().compareTo(BigInteger.ZERO) <= 0) {
            // Divisor spans zero.
            BigInteger minimum = dividend.getLowerBound().divide(divisor.getLowerBound());
            BigInteger possibleMin = dividend.getUpperBound().divide(divisor.getLowerBound());

            minimum = minOf(minimum, possibleMin);

            possibleMin = dividend.getLowerBound().divide(divisor.getUpperBound());
            minimum = minOf(minimum, possibleMin);

            possibleMin = dividend.getUpperBound().divide(divisor.getUpperBound());
            minimum = minOf(minimum, possibleMin);
            // Example: dividend [10,20] over divisor {-4..-1, 1..4}: the corners give -2, -5, 2
            // and 5, and adding plus and minus 10 and 20 widens the bounds to [-20,20].
            minimum = minOf(minimum, dividend.getLowerBound());
            minimum = minOf(minimum, dividend.getUpperBound());
            minimum = minOf(minimum, dividend.getLowerBound().negate());
            minimum = minOf(minimum, dividend.getUpperBound().negate());

            BigInteger maximum = dividend.getLowerBound().divide(divisor.getLowerBound());
            BigInteger possibleMax = dividend.getUpperBound().divide(divisor.getLowerBound());

            maximum = maxOf(maximum, possibleMax);

            possibleMax = dividend.getLowerBound().divide(divisor.getUpperBound());
            maximum = maxOf(maximum, possibleMax);

            possibleMax = dividend.getUpperBound().divide(divisor.getUpperBound());
            maximum = maxOf(maximum, possibleMax);
            maximum = maxOf(maximum, dividend.getLowerBound());
            maximum = maxOf(maximum, dividend.getUpperBound());
            maximum = maxOf(maximum, dividend.getLowerBound().negate());
            maximum = maxOf(maximum, dividend.getUpperBound().negate());

            return target.intersect(minimum, maximum);
        } else {
            // Divisor does not span zero.
            BigInteger minimum = divideCeiling(dividend.getLowerBound(), divisor.getLowerBound());
            // With the divisor on one side of zero, a target x must satisfy x * d = p for some p
            // in the dividend range, so the minimum uses ceiling and the maximum floor division.
            // Example: dividend [10,20] and divisor [3,4]: ceilings 4, 7, 3 and 5 give 3, floors
            // 3, 6, 2 and 5 give 6, so the target lies in [3,6].
            BigInteger possibleMin = divideCeiling(dividend.getUpperBound(), divisor.getLowerBound());

            minimum = minOf(minimum, possibleMin);

            possibleMin = divideCeiling(dividend.getLowerBound(), divisor.getUpperBound());
            minimum = minOf(minimum, possibleMin);

            possibleMin = divideCeiling(dividend.getUpperBound(), divisor.getUpperBound());
            minimum = minOf(minimum, possibleMin);

            BigInteger maximum = divideFloor(dividend.getLowerBound(), divisor.getLowerBound());
            BigInteger possibleMax = divideFloor(dividend.getUpperBound(), divisor.getLowerBound());

            maximum = maxOf(maximum, possibleMax);

            possibleMax = divideFloor(dividend.getLowerBound(), divisor.getUpperBound());
            maximum = maxOf(maximum, possibleMax);

            possibleMax = divideFloor(dividend.getUpperBound(), divisor.getUpperBound());

            maximum = maxOf(maximum, possibleMax);

            return target.intersect(minimum, maximum);
        }
    }

    /** {@code dividend / divisor} rounded down. */
    private static BigInteger divideFloor(BigInteger dividend, BigInteger divisor) {
        // divideAndRemainder truncates toward zero; when remainder and divisor have opposite signs
        // the exact quotient was negative with a fraction, so one is subtracted. Example: -7 / 2
        // gives -3 remainder -1, the signs differ, so the floor is -4; 7 / 2 gives 3 remainder 1
        // and stays 3.
        BigInteger[] qr = dividend.divideAndRemainder(divisor);
        return qr[1].signum() * divisor.signum() < 0 ? qr[0].subtract(BigInteger.ONE) : qr[0];
    }

    /** {@code dividend / divisor} rounded up. */
    private static BigInteger divideCeiling(BigInteger dividend, BigInteger divisor) {
        // Rounds up when remainder and divisor share a sign, meaning a positive quotient with a
        // fraction was truncated down. Example: 7 / 2 gives 3 remainder 1, so 4; -7 / 2 gives -3
        // remainder -1, opposite signs, so -3 stays.
        BigInteger[] qr = dividend.divideAndRemainder(divisor);
        return qr[1].signum() * divisor.signum() > 0 ? qr[0].add(BigInteger.ONE) : qr[0];
    }

    /** Shrink {@code target} to values reachable by shifting {@code valueOperand} right by {@code shiftAmount} intervals. */
    private static IntDomain shiftRightDomains(IntDomain target, IntDomain valueOperand, IntDomain shiftAmount) {
        if (shiftAmount.getUpperBound().compareTo(BigInteger.ZERO) >= 0
                && shiftAmount.getLowerBound().compareTo(BigInteger.ZERO) <= 0) {
            BigInteger lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            BigInteger upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            BigInteger minimum = minOf(lower, upper);
            lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            minimum = minOf(minimum, minOf(lower, upper));
            minimum = minOf(minimum, valueOperand.getLowerBound());
            minimum = minOf(minimum, valueOperand.getUpperBound());
            minimum = minOf(minimum, valueOperand.getLowerBound().negate());
            minimum = minOf(minimum, valueOperand.getUpperBound().negate());

            lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            BigInteger maximum = maxOf(lower, upper);
            lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            maximum = maxOf(maximum, maxOf(lower, upper));
            maximum = maxOf(maximum, valueOperand.getLowerBound());
            maximum = maxOf(maximum, valueOperand.getUpperBound());
            maximum = maxOf(maximum, valueOperand.getLowerBound().negate());
            maximum = maxOf(maximum, valueOperand.getUpperBound().negate());

            return target.intersect(minimum, maximum);
        } else {
            BigInteger lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            BigInteger upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            BigInteger minimum = minOf(lower, upper);
            lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            minimum = minOf(minimum, minOf(lower, upper));

            lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getLowerBound().intValueExact());
            BigInteger maximum = maxOf(lower, upper);
            lower = valueOperand.getLowerBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            upper = valueOperand.getUpperBound().shiftRight(shiftAmount.getUpperBound().intValueExact());
            maximum = maxOf(maximum, maxOf(lower, upper));

            return target.intersect(minimum, maximum);
        }
    }

    /**
     * Build a domain containing every product of a subset of the prime
     * factors of {@code value}, together with its negation.
     */
    private static IntDomain divisorDomain(Model model, BigInteger value) {
        IntDomain divisorDomain = new IntDomain();
        HashSet<BigInteger> uniqueValues = new HashSet<>();
        List<BigInteger> factors = primeFactors(model, value);
        // Each bit pattern of index selects a subset of the factor list, so 2^k subsets are
        // enumerated for k factors; repeated primes produce repeated products, which the set
        // filters out. Example: 12 factors to [2, 2, 3]; the eight subsets give 1, 2, 2, 4, 3, 6,
        // 6 and 12, so the domain holds plus and minus 1, 2, 3, 4, 6 and 12.
        int nofProducts = (1 << factors.size());
        for (int index = 0; index < nofProducts; index++) {
            // The enumeration grows exponentially with the factor count, so the solver's interrupt
            // flag is polled on each subset and an InterruptSolverException unwinds the
            // propagation.
            if (model.getSolver().isInterrupted()) {
                throw new AbstractSolver.InterruptSolverException();
            }
            BigInteger bitMap = BigInteger.valueOf(index);
            BigInteger result = BigInteger.ONE;
            for (int i = 0; i < factors.size(); i++) {
                if (bitMap.testBit(i)) {
                    result = result.multiply(factors.get(i));
                }
            }
            addSignedValue(uniqueValues, divisorDomain, result);
        }
        // Values arrive in subset order, not numeric order, so the sub-domains are sorted before
        // the domain is returned.
        divisorDomain.subDomainsSort();
        return divisorDomain;
    }

    /** Add {@code value} and its arithmetic negation to {@code divisors}. */
    private static void addSignedValue(Set<BigInteger> uniqueValues, IntDomain divisors, BigInteger value) {
        // The set remembers the positive products already added, so each value and its negation
        // enter the domain once, as single-value sub-domains.
        if (uniqueValues.contains(value)) {
            return;
        }
        uniqueValues.add(value);
        BigInteger minus_value = value.negate();
        divisors.addSubdomain(value, value);
        divisors.addSubdomain(minus_value, minus_value);
    }

    /** Compute the prime factors of {@code value} (trial division). */
    private static List<BigInteger> primeFactors(Model model, BigInteger value) {
        List<BigInteger> factors = new ArrayList<>();
        // Its only caller passes a non-zero product; the sign is dropped so negative products
        // factor like positive ones.
        BigInteger v = value.abs();
        // Twos are stripped first so the main loop can step through odd divisors only, starting at
        // 3.
        while (v.mod(IntDomain.TWO).equals(BigInteger.ZERO)) {
            if (model.getSolver().isInterrupted()) {
                throw new AbstractSolver.InterruptSolverException();
            }
            factors.add(IntDomain.TWO);
            v = v.divide(IntDomain.TWO);
        }
        BigInteger divisor = BigInteger.valueOf(3);
        // Trial division stops at the integer square root of what remains, recomputed each time a
        // factor is divided out. Example: 60 loses 2 and 2 to leave 15 with bound 3; 3 divides it
        // to leave 5 with bound 2, ending the loop, and 5 is kept below as the last prime, giving
        // [2, 2, 3, 5].
        BigInteger full_div = isqrt(v);
        while (divisor.compareTo(full_div) <= 0) {
            while (v.mod(divisor).equals(BigInteger.ZERO)) {
                if (model.getSolver().isInterrupted()) {
                    throw new AbstractSolver.InterruptSolverException();
                }
                factors.add(divisor);
                v = v.divide(divisor);
                full_div = isqrt(v);
            }
            divisor = divisor.add(IntDomain.TWO);
        }
        // A remainder above one has no divisor up to its square root, so it is itself prime and
        // closes the list.
        if (v.compareTo(BigInteger.ONE) > 0) {
            factors.add(v);
        }
        return factors;
    }

    /** Integer square root via bisection (used by {@link #primeFactors(Model, BigInteger)}). */
    private static BigInteger isqrt(BigInteger n) {
        BigInteger low, high;
        high = n;
        low = BigInteger.ZERO;
        // Bisection keeps low^2 <= n and high^2 > n for n above 1, halving the gap until the
        // bounds are adjacent, so low is the floor of the square root. Example: n 10 narrows
        // [0,10] through mids 5, 2, 3 and 4 to low 3.
        while ((high.subtract(low)).compareTo(BigInteger.ONE) > 0) {
            BigInteger mid = (low.add(high)).shiftRight(1);
            if (mid.multiply(mid).compareTo(n) > 0) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return low;
    }

    /** Wrap {@code value} to the legal {@code bits}-bit range, in two's complement when signed. */
    private static BigInteger wrapToBits(BigInteger value, boolean signed, int bits) {
        // A signed value needing more than bits - 1 bits does not fit; its low bits are kept and a
        // set top bit turns them negative by subtracting 2^bits. Example: 200 at 8 signed bits
        // keeps 200, bit 7 is set, giving -56. -128 has bit length 7 and passes through unchanged.
        if (signed && value.bitLength() > bits - 1) {
            BigInteger low = value.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
            return low.testBit(bits - 1) ? low.subtract(BigInteger.ONE.shiftLeft(bits)) : low;
        } else if (!signed && (value.signum() < 0 || value.bitLength() > bits)) {
            // Unsigned targets reduce negative or too long values modulo 2^bits by masking, e.g.
            // -1 at 8 bits becomes 255 and 300 becomes 44.
            return value.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
        } else {
            return value;
        }
    }

    /**
     * Reverse the bits of {@code input}, treating it as a {@code nofBits}-wide
     * unsigned value. Bit {@code 0} becomes bit {@code nofBits - 1}, bit
     * {@code 1} becomes bit {@code nofBits - 2}, etc.
     *
     * @param input the value to reverse.
     * @param nofBits the assumed bit-width.
     * @return the bit-reversed value.
     */
    public static BigInteger reverseBits(BigInteger input, int nofBits) {
        // Bits at or above nofBits are ignored, and the result fits in nofBits bits. Example: 3
        // (0011) at width 4 becomes 12 (1100).
        BigInteger result = BigInteger.ZERO;
        for (int index = nofBits - 1; index >= 0; index--) {
            if (input.testBit(index)) {
                result = result.setBit(nofBits - 1 - index);
            }
        }
        return result;
    }

    /**
     * Compute the parity (XOR reduction) of {@code input}.
     *
     * @param input the input value.
     * @return {@link BigInteger#ONE} when an odd number of bits are set,
     *         {@link BigInteger#ZERO} otherwise.
     */
    public static BigInteger parity(BigInteger input) {
        // Only bits below bitLength are visited, which for a negative input excludes its endless
        // run of sign bits; ParityPropagator maps negatives to their width first for that reason.
        // Example: 7 has three set bits and gives ONE, 6 has two and gives ZERO.
        boolean result = false;
        for (int index = 0; index < input.bitLength(); index++) {
            result = result ^ input.testBit(index);
        }
        return result ? BigInteger.ONE : BigInteger.ZERO;
    }

    /** Test if any bit is set (OR reduction). */
    public static BigInteger anyBitSet(BigInteger input) {
        // A negative BigInteger has infinitely many one bits in two's complement, so it counts as
        // having a set bit.
        if (input.signum() < 0) {
            return BigInteger.ONE;
        }
        // For a non-negative input, zero has bit length zero and falls through to ZERO; any other
        // value has its top bit set, so the loop returns at the first set bit it meets.
        for (int index = 0; index < input.bitLength(); index++) {
            if (input.testBit(index)) {
                return BigInteger.ONE;
            }
        }
        return BigInteger.ZERO;
    }

    /** Test if all bits are set (AND reduction). */
    public static BigInteger allBitsSet(BigInteger input) {
        // Every bit below bitLength must be set, e.g. 7 (111) gives ONE and 5 (101) gives ZERO; -2
        // has bit length one and a clear bit zero, giving ZERO.
        for (int index = 0; index < input.bitLength(); index++) {
            if (!input.testBit(index)) {
                return BigInteger.ZERO;
            }
        }
        return BigInteger.ONE;
    }

    /**
     * Propagates {@code parity_result == reduce_xor(input)}.
     *
     * <p>When the input value is instantiated, the parity result is set
     * accordingly ({@link BigInteger#ONE} is odd, {@link BigInteger#ZERO} is
     * even).</p>
     */
    public static class ParityPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result_parity : XOR-reduction result.
         * @param original : The input value whose bits are xor-ed.
         */
        public ParityPropagator(SearchStateTracker context, Variable result_parity, Variable original) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result_parity;
            variables[1] = original;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            // Propagation runs only from a fixed input to the result; while the input is open both
            // domains are left unchanged.
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            if (variables[1].isInstantiated()) {
                // a negative value holds ones up to the width of the variable
                BigInteger value = source_domain.value();
                // Adding 2^w, w being the input width capped at INTEGER_NOF_BITS, gives the
                // unsigned pattern of a negative value within that width. Example: -1 at width 8
                // becomes 255, whose eight set bits give parity ZERO.
                BigInteger parity = BitVectorPropagators.parity(value.signum() < 0
                        ? value.add(BigInteger.ONE.shiftLeft(Math.min(variables[1].nofBits(), IntDomain.INTEGER_NOF_BITS))) : value);
                if (!result_domain.contains(parity)) {
                    return false;
                } else {
                    // The result is fixed to the computed bit, which contains() has just confirmed
                    // is allowed.
                    variables[0].updateDomain(new IntDomain(parity), context);
                    return true;
                }
            }
            // Nothing to do until the input is instantiated.
            return true;
        }
    }

    /**
     * Propagates {@code out == reverse_bits(in, width)}.
     *
     * <p>When one of {@code out} and {@code in} is instantiated, the other one
     * is set to its bit reversal. Otherwise both are limited to
     * {@code [0, 2^width - 1]}.</p>
     */
    public static class BitReversePropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         */
        public BitReversePropagator(SearchStateTracker context, Variable result_reverse, Variable orig, Variable bit_length) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result_reverse;
            variables[1] = orig;
            variables[2] = bit_length;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            // The width is read through value(), so the width variable is expected to be
            // instantiated when this runs; intValueExact throws for widths outside the int range.
            int nofBits = variables[2].value().intValueExact();
            // Reversal is its own inverse, so a fixed output determines the input the same way a
            // fixed input determines the output. Example: width 4 and output 12 require input 3.
            if (variables[0].isInstantiated()) {
                BigInteger reversed = BitVectorPropagators.reverseBits(result_domain.value(), nofBits);
                if (!source_domain.contains(reversed)) {
                    return false;
                }
                // An input that is already fixed and matched by contains() needs no update.
                if (variables[1].isInstantiated()) {
                    return true;
                }
                IntDomain rev_domain = new IntDomain(reversed);
                variables[1].updateDomain(rev_domain, context);
                return true;
            }
            if (variables[1].isInstantiated()) {
                BigInteger reversed = BitVectorPropagators.reverseBits(source_domain.value(), nofBits);
                if (!result_domain.contains(reversed)) {
                    return false;
                }
                if (variables[0].isInstantiated()) {
                    return true;
                }
                IntDomain rev_domain = new IntDomain(reversed);
                variables[0].updateDomain(rev_domain, context);
                return true;
            }
            // Neither is instantiated: only the low nofBits bits can be used.
            BigInteger mask = BigInteger.ONE.shiftLeft(nofBits).subtract(BigInteger.ONE);
            // Example: width 4 gives mask 15, so both the output and the input are cut to [0,15];
            // either becoming empty is a contradiction.
            result_domain = result_domain.intersect(BigInteger.ZERO, mask);
            if (result_domain.isEmpty()) {
                return false;
            }
            source_domain = source_domain.intersect(BigInteger.ZERO, mask);
            if (source_domain.isEmpty()) {
                return false;
            }
            // Both domains are written only after both intersections succeed, so a contradiction
            // leaves neither variable updated.
            variables[0].updateDomain(result_domain, context);
            variables[1].updateDomain(source_domain, context);
            return true;
        }
    }

    /**
     * Propagates {@code any_result == reduce_or(source)}.
     *
     * <p>A zero result forces the source to zero; an instantiated source
     * fixes the result.</p>
     */
    public static class AnyBitsPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result if any bit set
         * @param source  source bits
         */
        public AnyBitsPropagator(SearchStateTracker context,
                                  Variable result,
                                  Variable source) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();

            // A zero OR-reduction means no bit is set, so the source must be exactly zero.
            if (variables[0].isInstantiated() && result_domain.value().signum() == 0) {
                if (!source_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }

            // A fixed source fixes the result through anyBitSet, where any negative source counts
            // as having a set bit.
            if (variables[1].isInstantiated()) {
                BigInteger anyBit = anyBitSet(source_domain.value());
                if (!result_domain.contains(anyBit)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(anyBit), context);
                    return true;
                }
            }

            return true;
        }
    }

    /**
     * Propagates {@code all_result == reduce_and(source)}.
     *
     * <p>A result of one forces every bit of the source to one; an
     * instantiated source fixes the result.</p>
     */
    public static class AllBitsPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result every bit set
         * @param source  source bits
         */
        public AllBitsPropagator(SearchStateTracker context,
                               Variable result,
                               Variable source) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();

            // The all-ones pattern depends on signedness: a signed source with every bit set is -1
            // in two's complement, while an unsigned source of width w has 2^w - 1, e.g. 15 for
            // width 4.
            BigInteger allOnes = variables[1].isSigned() ? IntDomain.NEG_ONE
                    : BigInteger.ONE.shiftLeft(variables[1].nofBits()).subtract(BigInteger.ONE);
            if (variables[0].isInstantiated() && BigInteger.ONE.equals(result_domain.value())) {
                if (!source_domain.contains(allOnes)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(allOnes), context);
                return true;
            }

            if (variables[1].isInstantiated()) {
                // The reduction is decided by exact equality with that pattern rather than by
                // allBitsSet, so the source's declared width matters: 7 at unsigned width 4 gives
                // ZERO.
                BigInteger allSet = source_domain.value().equals(allOnes) ? BigInteger.ONE : BigInteger.ZERO;
                if (!result_domain.contains(allSet)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(allSet), context);
                    return true;
                }
            }

            return true;
        }
    }

    /**
     * Propagates {@code result == source >> shift}.
     */
    public static class ShiftRightPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the shifted value.
         * @param source the value to shift.
         * @param shift the number of positions.
         */
        public ShiftRightPropagator(SearchStateTracker context, Variable result, Variable source, Variable shift) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = source;
            variables[2] = shift;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            IntDomain shift_domain = (IntDomain) variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean source_instance = variables[1].isInstantiated();
            boolean shift_instance = variables[2].isInstantiated();

            if (result_domain.isDiscrete()) {
                // With a fixed shift, each range of the discrete result is shifted left and passed
                // to discrete() to narrow the open source; the loop keeps narrowing the same
                // source_domain, which is then written once.
                if (shift_instance && variables[1].isDiscreteAllowed() && !source_instance) {
                    int shift = variables[2].value().intValueExact();
                    for (IntDomain.IntSubDomain subDomain : result_domain.getSubDomains()) {
                        source_domain = source_domain.discrete(new IntDomain(subDomain.getLowerBound().shiftLeft(shift),
                                subDomain.getUpperBound().shiftLeft(shift)));
                    }
                    variables[1].updateDomain(source_domain, context);
                }
                if (source_instance && variables[2].isDiscreteAllowed() && !shift_instance) {
                    for (IntDomain.IntSubDomain subDomain : result_domain.getSubDomains()) {
                        int shift = variables[1].value().getLowestSetBit() - subDomain.getLowerBound().getLowestSetBit();
                        if (shift > 0) {
                            shift_domain = shift_domain.discrete(new IntDomain(subDomain.getLowerBound().shiftLeft(shift),
                                    subDomain.getUpperBound().shiftLeft(shift)));
                        }
                    }
                    variables[2].updateDomain(shift_domain, context);
                }
            }
            // Forward direction: with a fixed positive shift, each range of a discrete source is
            // shifted right and passed to discrete() to narrow the open result.
            if (source_domain.isDiscrete() && shift_instance && variables[0].isDiscreteAllowed() && !result_instance) {
                for (IntDomain.IntSubDomain subDomain : source_domain.getSubDomains()) {
                    int shift = variables[2].value().intValueExact();
                    if (shift > 0) {
                        result_domain = result_domain.discrete(new IntDomain(subDomain.getLowerBound().shiftRight(shift),
                                subDomain.getUpperBound().shiftRight(shift)));
                    }
                }
                variables[0].updateDomain(result_domain, context);
            }
            // Shifting out every bit of the source yields zero
            if (shift_domain.getLowerBound().compareTo(BigInteger.valueOf(variables[1].nofBits())) >= 0) {
                if (!result_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            // With source and shift fixed the result is a plain arithmetic shift;
            // BigInteger.shiftRight keeps the sign, so a negative source gives a negative result.
            if (source_instance && shift_instance) {
                BigInteger result = source_domain.value().shiftRight(shift_domain.value().intValueExact());
                if (!result_domain.contains(result)) {
                    return false;
                }
                if (result_instance) {
                    return true;
                }
                variables[0].updateDomain(new IntDomain(result), context);
                return true;
            }
            // Known result and shift fix the source bits from position shift up to the bit length
            // of the source's upper bound, leaving the low shift bits free. Example: result 5,
            // shift 2 and source upper 255 give mask 252 and pattern 20, which the values 20 to 23
            // match.
            if (result_instance && shift_instance) {
                BigInteger result = result_domain.value();
                int shift = shift_domain.value().intValueExact();
                BigInteger mask = BigInteger.ONE.shiftLeft(source_domain.getUpperBound().bitLength() - shift)
                        .subtract(BigInteger.ONE).shiftLeft(shift);
                IntDomain newDomain = BitDomain.fromMask(source_domain, result.shiftLeft(shift), mask);
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(newDomain, context);
                return true;
            }
            // With result and source fixed the shift is recovered from their bit lengths. Example:
            // source 44 (101100) and result 5 (101) give shift 3, confirmed below by 44 >> 3 = 5.
            if (result_instance && source_instance) {
                BigInteger result = result_domain.value();
                BigInteger source = source_domain.value();
                // Zero shifted by any amount stays zero, so any shift is consistent and nothing is
                // narrowed.
                if (result.signum() == 0 && source.signum() == 0) {
                    return true;
                }
                int shift = source.bitLength() - result.bitLength();
                // A result longer than the source cannot come from a right shift.
                if (shift < 0) {
                    return false;
                }
                if (!result.equals(source.shiftRight(shift))) {
                    return false;
                }
                // A zero result from a non-zero source means every bit was shifted out; any shift
                // of at least the source's bit length does that, so only the shift's lower bound
                // is raised. Example: source 44 needs a shift of at least 6.
                if (result.signum() == 0) {
                    IntDomain newDomain = shift_domain.intersect(BigInteger.valueOf(shift), shift_domain.getUpperBound());
                    if (newDomain.isEmpty()) {
                        return false;
                    }
                    variables[2].updateDomain(newDomain, context);
                    return true;
                }
                BigInteger shiftValue = BigInteger.valueOf(shift);
                if (!shift_domain.contains(shiftValue)) {
                    return false;
                }
                variables[2].updateDomain(new IntDomain(shiftValue), context);
                return true;
            }
            if (result_instance) {
                int minShift = result_domain.value().bitLength() - result_domain.value().getLowestSetBit()
                        - variables[1].nofBits();
                if (minShift > 0) {
                    shift_domain = shift_domain.intersect(BigInteger.valueOf(minShift), shift_domain.getUpperBound());
                    if (shift_domain.isEmpty()) {
                        return false;
                    }
                    variables[2].updateDomain(shift_domain, context);
                }
            }
            // When the source is a BitDomain, its known bits and mask, shifted right by the fixed
            // amount, describe the result's known bits and narrow it through fromMask.
            if (shift_instance && source_domain instanceof BitDomain) {
                int shift = shift_domain.value().intValue();
                result_domain = BitDomain.fromMask(result_domain,
                        ((BitDomain) source_domain).bits.shiftRight(shift),
                        ((BitDomain) source_domain).mask.shiftRight(shift));
                if (result_domain.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(result_domain, context);
            }
            // In the other direction a BitDomain result, shifted left, narrows the source; the low
            // shift positions hold zero in the shifted mask.
            if (shift_instance && result_domain instanceof BitDomain) {
                int shift = shift_domain.value().intValue();
                IntDomain newDomain = BitDomain.fromMask(source_domain,
                        ((BitDomain) result_domain).bits.shiftLeft(shift),
                        ((BitDomain) result_domain).mask.shiftLeft(shift));
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(newDomain, context);
            }
            return true;
        }
    }

    /**
     * Propagates {@code result == source << shift}, wrapped to the bit width
     * of {@code result}.
     */
    public static class ShiftLeftPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the shifted value.
         * @param source the value to shift.
         * @param shift the number of positions.
         */
        public ShiftLeftPropagator(SearchStateTracker context, Variable result, Variable source, Variable shift) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = source;
            variables[2] = shift;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            IntDomain shift_domain = (IntDomain) variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean source_instance = variables[1].isInstantiated();
            boolean shift_instance = variables[2].isInstantiated();

            if (result_domain.isDiscrete()) {
                // Mirror of the right-shift case: with a fixed shift, each range of the discrete
                // result is shifted right and passed to discrete() to narrow an open source.
                if (shift_instance && variables[1].isDiscreteAllowed() && !source_instance) {
                    int shift = variables[2].value().intValueExact();
                    for (IntDomain.IntSubDomain subDomain : result_domain.getSubDomains()) {
                        source_domain = source_domain.discrete(new IntDomain(subDomain.getLowerBound().shiftRight(shift),
                                subDomain.getUpperBound().shiftRight(shift)));
                    }
                    variables[1].updateDomain(source_domain, context);
                }
                if (source_instance && variables[2].isDiscreteAllowed() && !shift_instance) {
                    for (IntDomain.IntSubDomain subDomain : result_domain.getSubDomains()) {
                        int shift = subDomain.getLowerBound().getLowestSetBit() - variables[1].value().getLowestSetBit();
                        if (shift > 0) {
                            shift_domain = shift_domain.discrete(new IntDomain(subDomain.getLowerBound().shiftRight(shift),
                                    subDomain.getUpperBound().shiftRight(shift)));
                        }
                    }
                    variables[2].updateDomain(shift_domain, context);
                }
            }
            // With a fixed positive shift, each range of a discrete source, shifted left, narrows
            // the open result through discrete().
            if (source_domain.isDiscrete() && shift_instance && variables[0].isDiscreteAllowed() && !result_instance) {
                for (IntDomain.IntSubDomain subDomain : source_domain.getSubDomains()) {
                    int shift = variables[2].value().intValueExact();
                    if (shift > 0) {
                        result_domain = result_domain.discrete(new IntDomain(subDomain.getLowerBound().shiftLeft(shift),
                                subDomain.getUpperBound().shiftLeft(shift)));
                    }
                }
                variables[0].updateDomain(result_domain, context);
            }
            // The wrap-around reasoning below uses the result's width, since the shifted value is
            // cut to it.
            int nofBits = variables[0].nofBits();
            // The lowest set bit of a source value is at least this one, and at most its highest bit
            int lowestSetBit = source_instance ? source_domain.value().getLowestSetBit() : 0;
            // Without a fixed source the lowest set bit is taken as 0, the position that needs the
            // largest shift to clear. highestBit comes from the upper bound, e.g. an upper bound
            // of 12 gives 3.
            int highestBit = source_domain.getUpperBound().bitLength() - 1;
            // A positive source that is not shifted out cannot produce zero
            if (result_domain.contains(BigInteger.ZERO) && source_domain.getLowerBound().signum() > 0
                    && shift_domain.getUpperBound().compareTo(BigInteger.valueOf((long) nofBits - highestBit)) < 0) {
                // Example: width 8, source in [1,12] with highest bit 3 and shift at most 4: the
                // top set bit lands at position 7 at most, inside the width, so zero is removed
                // from the result.
                result_domain = result_domain.remove(BigInteger.ZERO);
                if (result_domain.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(result_domain, context);
            }
            // Every set bit is shifted out
            if (shift_domain.getLowerBound().compareTo(BigInteger.valueOf((long) nofBits - lowestSetBit)) > 0) {
                // The test compares the smallest shift with width minus lowest set bit. Example:
                // width 8 and fixed source 4 (lowest bit 2): a shift of at least 7 pushes bit 2
                // past position 7, so the result must be zero.
                if (!result_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            if (source_instance && shift_instance) {
                BigInteger source = source_domain.value();
                BigInteger shift = shift_domain.value();
                BigInteger result;
                // A shift of at least the width clears every bit; otherwise the shifted value is
                // wrapped to the result's width and sign. Example: 8-bit unsigned, source 3
                // shifted by 7 gives 384, which wraps to 128.
                if (nofBits <= shift.intValueExact()) {
                    result = BigInteger.ZERO;
                } else {
                    result = wrapToBits(source.shiftLeft(shift.intValueExact()), variables[0].isSigned(), nofBits);
                }
                if (!result_domain.contains(result)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(result), context);
                return true;
            }
            if (result_instance && shift_instance) {
                BigInteger result = result_domain.value();
                int shift = shift_domain.value().intValueExact();
                // Known result and shift: the source's low (width - shift) bits must equal the
                // result shifted right, while its higher bits are shifted out and stay free.
                // Example: width 8, shift 3 and result 40 give pattern 5 under mask 31.
                BigInteger mask = BigInteger.ONE.shiftLeft(nofBits - shift).subtract(BigInteger.ONE);
                IntDomain newDomain = BitDomain.fromMask(source_domain, result.shiftRight(shift), mask);
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(newDomain, context);
                return true;
            }
            if (result_instance && source_instance) {
                BigInteger result = result_domain.value();
                BigInteger source = source_domain.value();
                if (result.signum() == 0 && source.signum() == 0) {
                    return true;
                }
                // The shift is the distance between the lowest set bits. Example: source 3 and
                // result 24 give 3 - 0 = 3, confirmed by 3 << 3 = 24. A zero result uses the width
                // instead: width 8 and source 4 give shift 6, since 4 << 6 = 256 wraps to zero.
                int shift = (result.signum() == 0 ? nofBits : result.getLowestSetBit()) - source.getLowestSetBit();
                if (shift < 0) {
                    return false;
                }
                // Recomputing the wrapped shift catches results whose higher bits do not match the
                // source, e.g. source 3 with result 40 gives shift 3 and 24, not 40.
                BigInteger shifted = wrapToBits(source.shiftLeft(shift), variables[0].isSigned(), nofBits);
                if (!result_domain.value().equals(shifted)) {
                    return false;
                }
                // For a zero result any larger shift also clears the source, so only the lower
                // bound of the shift is raised.
                if (result.signum() == 0) {
                    IntDomain newDomain = shift_domain.intersect(BigInteger.valueOf(shift), shift_domain.getUpperBound());
                    if (newDomain.isEmpty()) {
                        return false;
                    }
                    variables[2].updateDomain(newDomain, context);
                    return true;
                }
                BigInteger shiftValue = BigInteger.valueOf(shift);
                if (!shift_domain.contains(shiftValue)) {
                    return false;
                }
                variables[2].updateDomain(new IntDomain(shiftValue), context);
                return true;
            }
            // The operand sizes are the bit lengths their bounds actually need, capped by their
            // declared widths.
            int source_bitlength = Math.min(variables[1].nofBits(),
                    Math.max(source_domain.getLowerBound().bitLength(), source_domain.getUpperBound().bitLength()));
            int shift_bitlength = Math.min(variables[2].nofBits(),
                    Math.max(shift_domain.getLowerBound().bitLength(), shift_domain.getUpperBound().bitLength()));
            // The shift is treated as non-wrapping when the result width exceeds the source size
            // plus 2 raised to the shift size. Example: a 4-bit source and a 2-bit shift give 4 +
            // 2^2 = 8, below a 16-bit result.
            boolean strongShift = variables[0].getModel().isFastConvergence()
                    || nofBits > source_bitlength + (1 << shift_bitlength);
            if (!strongShift) {
                // Without that guarantee the result is only kept within plus or minus 2^(source
                // size + 2^shift size).
                BigInteger limit = BigInteger.ONE.shiftLeft(source_bitlength + (1 << shift_bitlength));
                result_domain = result_domain.intersect(limit.negate(), limit);
                if (result_domain.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(result_domain, context);
            }
            // Shift bounds are capped at MAX_SHIFT_DOMAIN_VALUE before intValueExact, so large
            // shift bounds neither overflow int nor create huge shifted values.
            int maxShift = minOf(shift_domain.getUpperBound(), IntDomain.MAX_SHIFT_DOMAIN_VALUE).intValueExact();
            int minShift = minOf(shift_domain.getLowerBound(), IntDomain.MAX_SHIFT_DOMAIN_VALUE).intValueExact();
            if (strongShift) {
                // For a non-wrapping shift the result lies between the corner shifts of the source
                // bounds. Example: source [1,15] and shift [0,3] bound the result to [1,120].
                result_domain = result_domain.intersect(
                        minOf(source_domain.getLowerBound().shiftLeft(minShift), source_domain.getLowerBound().shiftLeft(maxShift)),
                        maxOf(source_domain.getUpperBound().shiftLeft(minShift), source_domain.getUpperBound().shiftLeft(maxShift)));
                if (result_domain.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(result_domain, context);
            }
            if (!result_domain.contains(BigInteger.ZERO)) {
                // A result that cannot be zero limits the shift to [0, width], dropping larger
                // shifts that would clear the value.
                IntDomain newDomain = shift_domain.intersect(BigInteger.ZERO, BigInteger.valueOf(nofBits));
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[2].updateDomain(newDomain, context);
            }
            // A fixed result whose set bits span more positions than the source width cannot be a
            // shifted source. Example: a 4-bit source cannot give 33 (100001), whose set bits span
            // 6 positions.
            if (result_instance && result_domain.value().bitLength() - result_domain.value().getLowestSetBit()
                    > variables[1].nofBits()) {
                return false;
            }
            // only a result that cannot wrap bounds the source
            if (strongShift && (!result_instance || result_domain.value().signum() != 0)) {
                // Shifting the result bounds back right by the extreme shifts bounds the source.
                // Example: result [8,120] and shift [0,3] give [min(8 >> 3, 8), max(120, 120 >>
                // 3)] = [1,120].
                IntDomain newDomain = source_domain.intersect(
                        minOf(result_domain.getLowerBound().shiftRight(maxShift), result_domain.getLowerBound().shiftRight(minShift)),
                        maxOf(result_domain.getUpperBound().shiftRight(minShift), result_domain.getUpperBound().shiftRight(maxShift)));
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(newDomain, context);
            }
            return true;
        }
    }

    /**
     * Propagates {@code sign_result == signum(source)}.
     */
    public static class SignPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the sign (-1, 0 or 1).
         * @param source the input value.
         */
        public SignPropagator(SearchStateTracker context, Variable result, Variable source) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            if (variables[1].isInstantiated()) {
                // A fixed source decides the sign directly; the result is written only if it is
                // still open.
                BigInteger sign = BigInteger.ZERO;
                if (source_domain.value().compareTo(BigInteger.ZERO) < 0) {
                    sign = IntDomain.NEG_ONE;
                } else if (source_domain.value().compareTo(BigInteger.ZERO) > 0) {
                    sign = BigInteger.ONE;
                }
                if (!result_domain.contains(sign)) {
                    return false;
                }
                if (!variables[0].isInstantiated()) {
                    variables[0].updateDomain(new IntDomain(sign), context);
                }
                return true;
            }
            if (variables[0].isInstantiated()) {
                BigInteger sign = result_domain.value();
                if (sign.compareTo(BigInteger.ZERO) < 0) {
                    // A negative sign cuts the source to [MIN_DOMAIN_VALUE, -1]; this is done only
                    // when its upper bound is not already negative.
                    if (source_domain.getUpperBound().compareTo(BigInteger.ZERO) >= 0) {
                        IntDomain newDomain = source_domain.intersect(IntDomain.MIN_DOMAIN_VALUE, IntDomain.NEG_ONE);
                        if (newDomain.isEmpty()) {
                            return false;
                        }
                        variables[1].updateDomain(newDomain, context);
                    }
                    return true;
                }
                if (sign.equals(BigInteger.ZERO)) {
                    // Sign zero forces the source to exactly zero.
                    if (!source_domain.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    if (!variables[1].isInstantiated()) {
                        variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                    }
                    return true;
                }
                if (sign.compareTo(BigInteger.ZERO) > 0) {
                    if (source_domain.getLowerBound().compareTo(BigInteger.ZERO) <= 0) {
                        IntDomain newDomain = source_domain.intersect(BigInteger.ONE, IntDomain.MAX_DOMAIN_VALUE);
                        if (newDomain.isEmpty()) {
                            return false;
                        }
                        variables[1].updateDomain(newDomain, context);
                    }
                    return true;
                }
                return false;
            }
            // With both open, the result is first cut to [-1,1], then each sign the source bounds
            // rule out is removed. Example: source [3,9] removes -1 and 0, leaving only 1.
            if (IntDomain.NEG_ONE.compareTo(result_domain.getLowerBound()) > 0
                    || result_domain.getUpperBound().compareTo(BigInteger.ONE) > 0) {
                result_domain = result_domain.intersect(IntDomain.NEG_ONE, BigInteger.ONE);
            }
            if (source_domain.getLowerBound().compareTo(BigInteger.ZERO) >= 0) {
                result_domain = result_domain.remove(IntDomain.NEG_ONE);
            }
            if (!source_domain.contains(BigInteger.ZERO)) {
                result_domain = result_domain.remove(BigInteger.ZERO);
            }
            if (source_domain.getUpperBound().compareTo(BigInteger.ZERO) <= 0) {
                result_domain = result_domain.remove(BigInteger.ONE);
            }
            // Conversely, each sign missing from the result removes the matching part of the
            // source: no -1 lifts its lower bound to 0, no 0 removes zero, and no 1 caps its upper
            // bound at 0.
            if (!result_domain.contains(IntDomain.NEG_ONE) && source_domain.getLowerBound().compareTo(BigInteger.ZERO) < 0) {
                source_domain = source_domain.intersect(BigInteger.ZERO, IntDomain.MAX_DOMAIN_VALUE);
            }
            if (!result_domain.contains(BigInteger.ZERO)) {
                source_domain = source_domain.remove(BigInteger.ZERO);
            }
            if (!result_domain.contains(BigInteger.ONE) && source_domain.getUpperBound().compareTo(BigInteger.ZERO) > 0) {
                source_domain = source_domain.intersect(IntDomain.MIN_DOMAIN_VALUE, BigInteger.ZERO);
            }
            // Emptiness is tested only after all narrowing, and neither variable is updated on a
            // contradiction.
            if (result_domain.isEmpty()) {
                return false;
            }
            if (source_domain.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(result_domain, context);
            variables[1].updateDomain(source_domain, context);
            return true;
        }
    }

    /**
     * Propagates {@code bit_result == source[index]}.
     */
    public static class BitSelectPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the selected bit.
         * @param source the input value.
         * @param index the bit position.
         */
        public BitSelectPropagator(SearchStateTracker context, Variable result, Variable source, Variable index) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = source;
            variables[2] = index;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            IntDomain index_domain = (IntDomain) variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean source_instance = variables[1].isInstantiated();
            boolean index_instance = variables[2].isInstantiated();
            if (source_instance && index_instance) {
                // testBit reads two's complement, so a negative source yields one for every index
                // above its bit length.
                BigInteger bit = source_domain.value().testBit(index_domain.value().intValueExact()) ? BigInteger.ONE
                        : BigInteger.ZERO;
                if (!result_domain.contains(bit)) {
                    return false;
                }
                if (result_instance) {
                    return true;
                }
                variables[0].updateDomain(new IntDomain(bit), context);
                return true;
            }
            if (result_instance && index_instance) {
                int index = index_domain.value().intValueExact();
                // Known result and index fix a single bit: the pattern is the result moved to
                // position index and the mask has only that bit. Example: result 1 at index 3
                // gives pattern 8 and mask 8.
                IntDomain newDomain = BitDomain.fromMask(source_domain, result_domain.value().shiftLeft(index),
                        BigInteger.ONE.shiftLeft(index));
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(newDomain, context);
                return true;
            }
            if (result_instance && source_instance) {
                boolean bitSet = !result_domain.value().equals(BigInteger.ZERO);
                BigInteger source = source_domain.value();
                // Every position holding the requested bit value is a candidate index,
                // those above the bit length too when they hold it (the sign)
                List<BigInteger> positions = new ArrayList<>();
                for (int i = 0; i < source.bitLength(); i++) {
                    if (source.testBit(i) == bitSet) {
                        positions.add(BigInteger.valueOf(i));
                    }
                }
                // Example: source 10 (1010) with result 1 gives indexes {1,3}; with result 0 it
                // gives {0,2} plus every index from 4 up, since a non-negative source has only
                // zeros above its bit length.
                IntDomain newDomain = new IntDomain(positions.toArray(new BigInteger[positions.size()]));
                if ((source.signum() < 0) == bitSet) {
                    newDomain = (IntDomain) newDomain.merge(new IntDomain(BigInteger.valueOf(source.bitLength()), IntDomain.MAX_DOMAIN_VALUE));
                }
                // The candidate set is intersected with the index domain, so indexes that cannot
                // hold the requested bit are removed.
                newDomain = (IntDomain) index_domain.intersect(newDomain);
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[2].updateDomain(newDomain, context);
                return true;
            }
            return true;
        }
    }

    /**
     * Propagates {@code slice == source[max(firstBit, secondBit) : min(firstBit, secondBit)]}.
     *
     * <p>When both are instantiated, the bits are compared. When only the
     * source is instantiated, the slice is extracted from it. When only the
     * slice is instantiated, the corresponding bits of the source are
     * fixed.</p>
     */
    public static class BitRangePropagator implements Satisfiable {

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Bit positions bounding the slice, in either order; isSatisfied uses their minimum and
         * maximum, both inclusive.
         */
        private int firstBit, secondBit;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context current search context.
         * @param firstBit First bit of the range. this can be less than second
         * @param secondBit Second bit of the range.
         * @param slice bitslice range
         * @param source input to operator
         */
        public BitRangePropagator(SearchStateTracker context, int firstBit, int secondBit, Variable slice, Variable source) {
            this.firstBit = firstBit;
            this.secondBit = secondBit;
            this.context = context;
            variables = new Variable[2];
            variables[0] = slice;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean source_instance = variables[1].isInstantiated();

            int maxShift = Math.max(firstBit, secondBit);
            int minShift = Math.min(firstBit, secondBit);
            if (source_instance && result_instance) {
                BigInteger sliceValue = variables[0].value();
                BigInteger sourceValue = variables[1].value();
                // Bit i of the source corresponds to bit i - minShift of the slice. Example: bits
                // 5 and 2 compare source bits 2 to 5 with slice bits 0 to 3.
                for (int i = minShift; i < maxShift + 1; i++) {
                    if (sourceValue.testBit(i) != sliceValue.testBit(i - minShift)) {
                        return false;
                    }
                }
                return true;
            } else if (source_instance) {
                BigInteger sourceValue = variables[1].value();
                BigInteger sliceValue = BigInteger.ZERO;
                // Extraction copies the same window into a fresh value: source 52 (110100) with
                // bits 2 to 5 gives slice 13 (1101).
                for (int i = minShift; i < maxShift + 1; i++) {
                    if (sourceValue.testBit(i)) {
                        sliceValue = sliceValue.setBit(i - minShift);
                    }
                }
                if (!result_domain.contains(sliceValue)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(sliceValue ), context);
                    return true;
                }
            } else if (result_instance) {
                // Some domain filtering
                BigInteger sliceValue = variables[0].value();
                // The mask covers positions minShift to maxShift. Example: bits 2 to 5 give mask
                // 60; slice 9 becomes pattern 36, and any slice bits beyond the window are cut by
                // the and.
                BigInteger mask = BigInteger.ONE.shiftLeft(maxShift - minShift + 1).subtract(BigInteger.ONE).shiftLeft(minShift);
                IntDomain newDomain = BitDomain.fromMask(source_domain, sliceValue.shiftLeft(minShift).and(mask), mask);
                if (newDomain.isEmpty()) {
                    return false;
                } else {
                    variables[1].updateDomain(newDomain, context);
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Propagates {@code pow_out == pow_base ^ pow_exp}.
     */
    public static class PowerPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param pow_out the output
         * @param pow_base the base
         * @param pow_exp the exponent.
         */
        public PowerPropagator(SearchStateTracker context, Variable pow_out, Variable pow_base, Variable pow_exp) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = pow_out;
            variables[1] = pow_base;
            variables[2] = pow_exp;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain out_domain = (IntDomain) variables[0].getDomain();
            IntDomain base_domain = (IntDomain) variables[1].getDomain();
            IntDomain exp_domain = (IntDomain) variables[2].getDomain();

            boolean result_instance = variables[0].isInstantiated();
            boolean base_instance = variables[1].isInstantiated();
            boolean exp_instance = variables[2].isInstantiated();

            // width is the number of bits the largest allowed output needs.
            int width = out_domain.getUpperBound().bitLength();

            // A base of at least 2 raised to an exponent above width is at least 2^(width + 1),
            // beyond the output's upper bound. Example: output up to 100 (7 bits), base at least 2
            // and exponent at least 8 give at least 256.
            if (base_domain.getLowerBound().compareTo(BigInteger.ONE) > 0 &&
                  exp_domain.getLowerBound().compareTo(BigInteger.valueOf(width)) > 0) {
                return false;
            }

            if (out_domain.isDiscrete()) {
                if (exp_instance && variables[1].isDiscreteAllowed() && !base_instance) {
                    // Bases are the roots of the output values
                    BigInteger value = variables[2].value();
                    IntDomain rootDomain = out_domain.newDomain();
                    // lastSubDomain tracks the previous root range so that consecutive ranges do
                    // not share an endpoint after rounding: a previous range of several values
                    // gives up its top value, a new range wider than one moves its start up by
                    // one, and otherwise the new range is skipped.
                    IntDomain.IntSubDomain lastSubDomain = null;
                    for (IntDomain.IntSubDomain subDomain: out_domain.getSubDomains()) {
                        // Example: exponent 3 and output ranges [1,8] and [27,64] give root ranges
                        // [1,2] and [3,4].
                        BigInteger newLower = nthRoot(subDomain.getLowerBound(), value);
                        BigInteger newUpper = nthRoot(subDomain.getUpperBound(), value);
                        if (lastSubDomain != null) {
                            if (lastSubDomain.getUpperBound().equals(newLower)) {
                                if (lastSubDomain.size().compareTo(BigInteger.ONE) > 0) {
                                    lastSubDomain.setUpperBound(lastSubDomain.getUpperBound().subtract(BigInteger.ONE));
                                    rootDomain.setSize(rootDomain.size().subtract(BigInteger.ONE));
                                } else if (newUpper.subtract(newLower).compareTo(BigInteger.ONE) > 0) {
                                    newLower = newLower.add(BigInteger.ONE);
                                } else {
                                    continue;
                                }
                            }
                        }
                        lastSubDomain = rootDomain.addSubdomain(newLower, newUpper);
                    }
                    base_domain = base_domain.discrete(rootDomain);
                    variables[1].updateDomain(base_domain, context);
                }
                if (base_instance && variables[2].isDiscreteAllowed() && !exp_instance) {
                    // Exponents are the logarithms of the output values
                    BigInteger value = variables[1].value();
                    IntDomain logDomain = out_domain.newDomain();
                    // The same endpoint handling keeps consecutive exponent ranges from
                    // overlapping.
                    IntDomain.IntSubDomain lastSubDomain = null;
                    for (IntDomain.IntSubDomain subDomain: out_domain.getSubDomains()) {
                        // Example: base 2 and output [8,32] give exponent range [3,5].
                        BigInteger newLower = logBase(subDomain.getLowerBound(), value);
                        BigInteger newUpper = logBase(subDomain.getUpperBound(), value);
                        if (lastSubDomain != null) {
                            if (lastSubDomain.getUpperBound().equals(newLower)) {
                                if (lastSubDomain.size().compareTo(BigInteger.ONE) > 0) {
                                    lastSubDomain.setUpperBound(lastSubDomain.getUpperBound().subtract(BigInteger.ONE));
                                    logDomain.setSize(logDomain.size().subtract(BigInteger.ONE));
                                } else if (newUpper.subtract(newLower).compareTo(BigInteger.ONE) > 0) {
                                    newLower = newLower.add(BigInteger.ONE);
                                } else {
                                    continue;
                                }
                            }
                        }
                        lastSubDomain = logDomain.addSubdomain(newLower, newUpper);
                    }
                    exp_domain = exp_domain.discrete(logDomain);
                    variables[2].updateDomain(exp_domain, context);
                }
            }
            if (base_instance && exp_instance) {
                BigInteger base = base_domain.value();
                int exponent = exp_domain.value().intValueExact();
                BigInteger outcome = BigInteger.ZERO;
                // An exponent of zero gives one for every base, zero included.
                if (exponent == 0) {
                    outcome = BigInteger.ONE;
                } else if (exponent < 0) {
                    // Negative exponents follow integer division of 1 by base^n: a zero base has
                    // no value, -1 alternates with the exponent's parity, 1 stays 1, and any other
                    // base keeps the initial zero. Example: 2 raised to -1 gives 0.
                    if (base.compareTo(BigInteger.ZERO) == 0) {
                        return false;
                    }
                    if (base.compareTo(IntDomain.NEG_ONE) == 0) {
                        outcome = exp_domain.value().testBit(0) ? IntDomain.NEG_ONE : BigInteger.ONE;
                    } else if (base.compareTo(BigInteger.ONE) == 0) {
                        outcome = BigInteger.ONE;
                    }
                } else {
                    outcome = base.pow(exponent);
                }
                if (!out_domain.contains(outcome)) {
                    return false;
                }
                if (!result_instance) {
                    variables[0].updateDomain(new IntDomain(outcome), context);
                }
                return true;
            }
            if (result_instance && exp_instance) {
                BigInteger value = out_domain.value();
                BigInteger exponent = exp_domain.value();
                // A zero exponent admits only output one and leaves the base open.
                if (exponent.compareTo(BigInteger.ZERO) == 0) {
                    return value.equals(BigInteger.ONE);
                }
                int exponentValue = exponent.intValueExact();
                // Negative exponents are not narrowed further in this direction.
                if (exponentValue < 0) {
                    return true;
                }
                // The root carries the output's sign, e.g. output -27 with exponent 3 gives root
                // -3. For an even exponent where the base allows both signs, the base stays open
                // after checking that the root reproduces the output; if only the negative root is
                // allowed it is used instead. Example: output 16, exponent 2 and base domain {-4}
                // give root -4.
                BigInteger root = nthRoot(value.abs(), exponent).multiply(BigInteger.valueOf(value.signum()));
                if (!exponent.testBit(0) && base_domain.contains(root.negate())) {
                    // an even exponent gives the same power for either sign of the base
                    if (base_domain.contains(root)) {
                        return value.equals(root.pow(exponentValue));
                    }
                    root = root.negate();
                }
                // The exact pow check guards against floating error in nthRoot before the base is
                // fixed.
                if (base_domain.contains(root) && value.equals(root.pow(exponentValue))) {
                    if (!base_instance) {
                        variables[1].updateDomain(new IntDomain(root), context);
                    }
                    return true;
                }
                return false;
            }
            if (result_instance && base_instance) {
                BigInteger value = out_domain.value();
                BigInteger base = base_domain.value();
                // Bases -1, 0 and 1, and a zero output, can come from several exponents, so
                // nothing is narrowed.
                if (base.abs().compareTo(BigInteger.ONE) <= 0 || value.signum() == 0) {
                    // 0, 1 and -1 give one power for several exponents, and a zero power takes a negative exponent
                    return true;
                }
                // The exponent is found from magnitudes and then confirmed with the signed base.
                // Example: base -2 and output -8 give log 3, and (-2)^3 = -8 fixes the exponent to
                // 3.
                BigInteger exponent = logBase(value.abs(), base.abs());
                if (exp_domain.contains(exponent) && value.equals(base.pow(exponent.intValueExact()))) {
                    if (!exp_instance) {
                        variables[2].updateDomain(new IntDomain(exponent), context);
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Propagates {@code negate_result == -source}.
     */
    public static class NegatePropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the negated value.
         * @param source the input value.
         */
        public NegatePropagator(SearchStateTracker context, Variable result, Variable source) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            if (variables[1].isInstantiated()) {
                BigInteger negated = source_domain.value().negate();
                if (!result_domain.contains(negated)) {
                    return false;
                }
                if (!result_instance) {
                    variables[0].updateDomain(new IntDomain(negated), context);
                }
                return true;
            }
            if (result_instance) {
                BigInteger negated = result_domain.value().negate();
                if (!source_domain.contains(negated)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(negated), context);
                return true;
            }
            // Negation reverses order, so the result is bounded by the negated source bounds
            // swapped, and the source then by the narrowed result. Example: source [-3,5] bounds
            // the result to [-5,3].
            IntDomain result = result_domain.intersect(source_domain.getUpperBound().negate(),
                    source_domain.getLowerBound().negate());
            if (result.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(result, context);
            IntDomain source = source_domain.intersect(result.getUpperBound().negate(), result.getLowerBound().negate());
            if (source.isEmpty()) {
                return false;
            }
            variables[1].updateDomain(source, context);
            return true;
        }
    }

    /**
     * Propagates {@code output == condition ? a : b}, where the condition is
     * a single bit.
     */
    public static class SelectPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constraint output = condition ? a : b {condition is bit}.
         *
         * @param context
         * @param output
         * @param condition
         * @param a
         * @param b
         */
        public SelectPropagator(SearchStateTracker context,
                                   Variable output,
                                   BoolVariable condition,
                                   Variable a, Variable b){
            this.context = context;
            variables = new Variable[4];
            variables[0] = output;
            variables[1] = condition;
            variables[2] = a;
            variables[3] = b;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain out_domain = (IntDomain) variables[0].getDomain();
            IntDomain cond_domain = (IntDomain) variables[1].getDomain();
            IntDomain a_domain = (IntDomain) variables[2].getDomain();
            IntDomain b_domain = (IntDomain) variables[3].getDomain();

            if (variables[1].isInstantiated() && variables[1].value().equals(BigInteger.ONE)) {
                // Return operand is a
                IntDomain aIntersect = (IntDomain) out_domain.intersect(a_domain);
                if (aIntersect.isEmpty()) {
                    return false;
                } else {
                    // Output and the chosen operand must be equal, so both take their common
                    // values.
                    variables[0].updateDomain(aIntersect, context);
                    variables[2].updateDomain(aIntersect, context);
                    return true;
                }
            } else if (variables[1].isInstantiated() && variables[1].value().equals(BigInteger.ZERO)) {
                // Only b can be
                IntDomain bIntersect = (IntDomain) out_domain.intersect(b_domain);
                if (bIntersect.isEmpty()) {
                    return false;
                } else {
                    variables[0].updateDomain(bIntersect, context);
                    variables[3].updateDomain(bIntersect, context);
                    return true;
                }
            }
            // Out is instantiated and condition is unknown
            if (variables[0].isInstantiated()) {
                // With the output fixed and the condition open, the condition is decided only when
                // exactly one operand can supply the output value; if both or neither can, the
                // code falls through to the emptiness tests below.
                boolean acon = a_domain.contains(variables[0].value());
                boolean bcon = b_domain.contains(variables[0].value());

                if (acon && !bcon) {
                    // Condition is also known
                    if (!cond_domain.contains(BigInteger.ONE)) {
                        return false;
                    } else {
                        variables[1].updateDomain(new IntDomain(BigInteger.ONE), context);
                        return true;
                    }
                } else if (!acon && bcon) {
                    if (!cond_domain.contains(BigInteger.ZERO)) {
                        return false;
                    } else {
                        variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                        return true;
                    }
                }
            }
            // Condition is unclear. Lets see
            if (((IntDomain) out_domain.intersect(a_domain)).isEmpty()) {
                // An operand sharing no value with the output cannot be the one selected, so the
                // condition value that picks it is removed; removing both values is a
                // contradiction.
                cond_domain = cond_domain.remove(BigInteger.ONE);
                if (cond_domain.isEmpty()) {
                    return false;
                }
            }
            if (((IntDomain) out_domain.intersect(b_domain)).isEmpty()) {
                cond_domain = cond_domain.remove(BigInteger.ZERO);
                if (cond_domain.isEmpty()) {
                    return false;
                }
            }
            // The condition is written even when neither test removed a value.
            variables[1].updateDomain(cond_domain, context);
            return true;
        }
    }

    /**
     * Propagates {@code mul_out == mul_left * mul_right}, wrapped to the bit
     * width of {@code mul_out}.
     */
    public static class MultiplyPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context constraint context
         * @param result output
         * @param multiplicand first element
         * @param multiplier second element
         */
        public MultiplyPropagator(SearchStateTracker context,
                                  Variable result,
                                  Variable multiplicand,
                                  Variable multiplier) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = multiplicand;
            variables[2] = multiplier;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain out_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();

            boolean result_instance = variables[0].isInstantiated();
            boolean lh_instance = variables[1].isInstantiated();
            boolean rh_instance = variables[2].isInstantiated();

            // Under fast convergence the result width is set to the sum of the factor widths on
            // every call, enough bits for any full product.
            if (variables[0].getModel().isFastConvergence()) {
                variables[0].setNofBits(variables[1].nofBits() + variables[2].nofBits());
            }

            // A zero factor gives a zero product
            if (lh_instance && BigInteger.ZERO.equals(variables[1].value())) {
                // A fixed zero factor settles the product whatever the other factor is.
                if (!out_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            if (rh_instance && BigInteger.ZERO.equals(variables[2].value())) {
                if (!out_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }

            if (out_domain.isDiscrete()) {
                // With one factor fixed, the other's candidate ranges are the output ranges
                // divided by it with truncating division, passed to discrete().
                if (rh_instance && variables[1].isDiscreteAllowed() && !lh_instance) {
                    BigInteger divisor = variables[2].value();
                    IntDomain quotientDomain = out_domain.newDomain();
                    for (IntDomain.IntSubDomain intSubDomain: out_domain.getSubDomains()) {
                        quotientDomain.addSubdomain(intSubDomain.getLowerBound().divide(divisor),
                                intSubDomain.getUpperBound().divide(divisor));
                    }
                    quotientDomain.subDomainsSort();
                    lh_domain = lh_domain.discrete(quotientDomain);
                    variables[1].updateDomain(lh_domain, context);
                }
                if (lh_instance && variables[2].isDiscreteAllowed() && !rh_instance) {
                    BigInteger divisor = variables[1].value();
                    IntDomain quotientDomain = out_domain.newDomain();
                    for (IntDomain.IntSubDomain intSubDomain: out_domain.getSubDomains()) {
                        quotientDomain.addSubdomain(intSubDomain.getLowerBound().divide(divisor),
                                intSubDomain.getUpperBound().divide(divisor));
                    }
                    quotientDomain.subDomainsSort();
                    rh_domain = rh_domain.discrete(quotientDomain);
                    variables[2].updateDomain(rh_domain, context);
                }
            }

            if (lh_instance && rh_instance) {
                // Both factors fixed: the product is clamped to the domain range, then wrapped to
                // the result's width and sign. Example: 8-bit unsigned 20 * 20 = 400 wraps to 144.
                BigInteger outcome = wrapToBits(clampToDomain(lh_domain.value().multiply(rh_domain.value())),
                        variables[0].isSigned(),
                        variables[0].nofBits());
                if (!out_domain.contains(outcome)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(outcome), context);
                return true;
            }
            // Product and one factor known: propagateMultiplyInverse solves for the other factor,
            // receiving the product in its multiplicand slot and the known factor as multiplier.
            if (result_instance && rh_instance) {
                if (!propagateMultiplyInverse(context, variables[1], variables[0], variables[2])) {
                    return false;
                }
                return true;
            }
            if (result_instance && lh_instance) {
                if (!propagateMultiplyInverse(context, variables[2], variables[0], variables[1])) {
                    return false;
                }
                return true;
            }
            if (result_instance && !out_domain.value().equals(BigInteger.ZERO)) {
                // Factors of a fixed product must be among its divisors
                IntDomain combs = divisorDomain(variables[0].getModel(), out_domain.value());
                if (!lh_instance && variables[1].isDiscreteAllowed()) {
                    lh_domain = (IntDomain) lh_domain.intersect(combs);
                    if (lh_domain.isEmpty()) {
                        return false;
                    }
                    variables[1].updateDomain(lh_domain, context);
                }
                if (!rh_instance && variables[2].isDiscreteAllowed()) {
                    rh_domain = (IntDomain) rh_domain.intersect(combs);
                    if (rh_domain.isEmpty()) {
                        return false;
                    }
                    variables[2].updateDomain(rh_domain, context);
                }
            }

            // The corner-product bounds are applied in every case that reaches this point.
            IntDomain product = multiplyDomains(out_domain, lh_domain, rh_domain);
            if (product.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(product, context);

            int result_bitlength = variables[0].nofBits();
            // Sizes are the bit lengths the factor bounds need, capped by the declared widths.
            int lh_bitlength = Math.min(variables[1].nofBits(),
                    Math.max(lh_domain.getLowerBound().bitLength(),
                            lh_domain.getUpperBound().bitLength()));

            int rh_bitlength = Math.min(variables[2].nofBits(),
                    Math.max(rh_domain.getLowerBound().bitLength(),
                            rh_domain.getUpperBound().bitLength()));

            // The product is treated as non-wrapping when the result width is at least the sum of
            // the factor sizes, e.g. two 4-bit factors into 8 bits; only then are the factors
            // divided back out of the product.
            boolean strongMultiply = variables[0].getModel().isFastConvergence()
                    || result_bitlength >= lh_bitlength + rh_bitlength;
            if (!strongMultiply) {
                // Otherwise the product is kept within plus or minus 2^(sum of sizes), and is
                // treated as non-wrapping after all when its lower bound exceeds the wrapped
                // product of the factor upper bounds.
                BigInteger max = BigInteger.ONE.shiftLeft(lh_bitlength + rh_bitlength);

                product = product.intersect(max.negate(), max);
                if (product.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(product, context);
                BigInteger maxMultiplicand = lh_domain.getUpperBound().multiply(
                        rh_domain.getUpperBound()).mod(BigInteger.ONE.shiftLeft(result_bitlength));
                strongMultiply = product.getLowerBound().compareTo(maxMultiplicand) > 0;
            }

            if (strongMultiply) {
                // Each factor is narrowed by dividing the product by the other; right is computed
                // from the already narrowed left, so the order of these two steps matters.
                IntDomain left = divideDomains(lh_domain, product, rh_domain);
                if (left.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(left, context);

                IntDomain right = divideDomains(rh_domain, product, left);
                if (right.isEmpty()) {
                    return false;
                }
                variables[2].updateDomain(right, context);
            }

            return true;
        }
    }

    /**
     * propagates {@code remainder_result == a % b}.
     *
     * <p>When {@code a} and {@code b} are instantiated, the remainder is
     * computed. When {@code remainder_result} and {@code b} are instantiated,
     * a random candidate delegate is registered on {@code a} so that its
     * random values respect the constraint. In all other cases the remainder
     * is bounded to {@code [0, upper(b) - 1]}.</p>
     */
    public static class RemainderPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param mod_result the modulo result.
         * @param mod_numerator the numerator
         * @param mod_denominator the denominator
         */
        public RemainderPropagator(SearchStateTracker context, Variable mod_result, Variable mod_numerator, Variable mod_denominator) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = mod_result;
            variables[1] = mod_numerator;
            variables[2] = mod_denominator;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain lh_domain = (IntDomain) variables[0].getDomain();
            IntDomain numerator_domain = (IntDomain) variables[1].getDomain();
            IntDomain denominator_domain = (IntDomain) variables[2].getDomain();
            IntDomain result;

            // A zero denominator has no remainder.
            if (variables[2].isInstantiated() && denominator_domain.value().equals(BigInteger.ZERO)) {
                return false;
            }

            if (variables[1].isInstantiated() && variables[2].isInstantiated()) {
                // BigInteger.remainder truncates, so the remainder takes the numerator's sign: -7
                // % 3 gives -1.
                BigInteger remainder = numerator_domain.value().remainder(denominator_domain.value());
                if (!lh_domain.contains(remainder)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(remainder), context);
                    return true;
                }
            } else if (variables[0].isInstantiated() && variables[2].isInstantiated()) {
                // With remainder and denominator fixed, some quotient of the numerator ranges must
                // exist, but the numerator domain itself is not narrowed here; instead its random
                // candidate generation is steered by a delegate.
                result = divideSubDomains(lh_domain, numerator_domain, denominator_domain);
                if (result.isEmpty()) {
                    return false;
                } else {
                    // Register delegate
                    IRandomDelegate previousDelegate = variables[1].getRandomCandidateDelegate();
                    // A delegate of this kind is installed once; when one is present the method
                    // returns here, before the remainder bounds below.
                    if (previousDelegate instanceof Variable.RestorableDelegate) {
                        return true;
                    }
                    // The new delegate keeps the previous one so unwrap can hand it back.
                    variables[1].setRandomCandidateDelegate(new Variable.RestorableDelegate() {
                        /**
                         * See {@inheritDoc}
                         */
                        @Override
                        public IRandomDelegate unwrap() {
                            return previousDelegate;
                        }

                        @Override
                        public BigInteger randomCandidate(IDomain domain, IDomain.SearchStrategy searchStrategy, Random rand, SearchStateTracker tracker) {
                            // Checked when a candidate is drawn: while the remainder is open, the
                            // domain's own random choice is used.
                            if (!RemainderPropagator.this.variables[0].isInstantiated()) {
                                return domain.randomCandidate(searchStrategy, rand);
                            } else {
                                IntDomain lh_domain = (IntDomain) RemainderPropagator.this.variables[0].getDomain();
                                IntDomain numerator_domain = (IntDomain) RemainderPropagator.this.variables[1].getDomain();
                                IntDomain denominator_domain = (IntDomain) RemainderPropagator.this.variables[2].getDomain();
                                IntDomain quotients = RemainderPropagator.this.divideSubDomains(lh_domain, numerator_domain, denominator_domain);
                                if (quotients.isEmpty()) {
                                    // No quotient left means no numerator fits;
                                    // ContradictionException reports it, since this method cannot
                                    // return false.
                                    throw new AbstractSolver.ContradictionException();
                                } else {
                                    // Pick a quotient and rebuild a numerator with the fixed remainder, if the numerator can take it
                                    BigInteger numerator = quotients.randomCandidate(searchStrategy, rand).multiply(denominator_domain.value()).add(RemainderPropagator.this.variables[0].value());
                                    // Example: denominator 5, remainder 2 and quotient 3 give
                                    // numerator 17; if 17 is outside the numerator domain, a plain
                                    // random candidate is drawn instead.
                                    return numerator_domain.contains(numerator) ? numerator : domain.randomCandidate(searchStrategy, rand);
                                }
                            }
                        }
                    });
                }
            }

            // The remainder is bounded by the largest denominator, and takes the sign of the numerator
            BigInteger largest = denominator_domain.getUpperBound().max(denominator_domain.getLowerBound().negate());
            // Example: denominator [-4,3] gives largest 4; a numerator spanning [-10,10] bounds
            // the remainder to [-3,3], while a numerator in [0,10] bounds it to [0,3].
            result = lh_domain.intersect(numerator_domain.getLowerBound().signum() < 0 ? BigInteger.ONE.subtract(largest) : BigInteger.ZERO,
                    numerator_domain.getUpperBound().signum() > 0 ? largest.subtract(BigInteger.ONE) : BigInteger.ZERO);
            if (result.isEmpty()) {
                return false;
            } else {
                variables[0].updateDomain(result, context);
                return true;
            }
        }

        /** Collect the distinct quotients of the numerator sub-domains divided by the fixed denominator. */
        private IntDomain divideSubDomains(IntDomain lh_domain, IntDomain numerator_domain, IntDomain denominator_domain) {
            IntDomain realResult = new IntDomain();
            // Example: numerator ranges [0,9] and [20,24] over denominator 5 give quotient ranges
            // [0,1] and [4,4].
            for (IntDomain.IntSubDomain subDomain: numerator_domain.getSubDomains()) {
                BigInteger lower = subDomain.getLowerBound().divide(denominator_domain.value());
                BigInteger upper = subDomain.getUpperBound().divide(denominator_domain.value());
                // The quotient range is ordered with min and max because a negative denominator
                // reverses its ends.
                IntDomain divResult = new IntDomain(lower.min(upper), lower.max(upper));
                Iterator<IntDomain.IntSubDomain> iterator = realResult.getSubDomains().iterator();
                // The new range is stripped of each range already collected; whatever remains is
                // added once the iterator is exhausted, and a fully covered range is dropped.
                // Adding only right before break keeps the loop from iterating over a changed
                // list.
                do {
                    if (!iterator.hasNext()) {
                        realResult.addSubdomain(divResult.getLowerBound(), divResult.getUpperBound());
                        break;
                    }
                    IntDomain.IntSubDomain intSubDomain = iterator.next();
                    divResult = divResult.remove(intSubDomain.getLowerBound(), intSubDomain.getUpperBound());
                } while (!divResult.isEmpty());
            }
            realResult.updateBounds();
            return realResult;
        }
    }

    /**
     * propagates min(min_a, min_b) == min_result.
     *
     * <p>When both operands are instantiated, then the output value is
     * computed as the minimum between them.</p>
     *
     * <p>If the output is instantiated, both operands are limited to values
     * not lower than it; if neither operand can take the output value, a
     * <b>contradiction</b> was found.</p>
     */
    public static class MinPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param output_min output of min operation
         * @param left first operand
         * @param right second operand
         */
        public MinPropagator(SearchStateTracker context, Variable output_min, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = output_min;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();

            IntDomain result;

            if (variables[1].isInstantiated() && variables[2].isInstantiated()) {
                // Both operands fixed: the minimum is computed and checked against the result
                // domain.
                BigInteger minimum = lh_domain.value().min(rh_domain.value());
                if (!result_domain.contains(minimum)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(minimum), context);
                return true;
            }

            if (variables[0].isInstantiated()) {
                BigInteger minimum = result_domain.value();
                // A fixed minimum must be reachable by at least one operand, and both operands are
                // raised to at least it.
                if (!lh_domain.contains(minimum) && !rh_domain.contains(minimum)) {
                    return false;
                }
                if (lh_domain.getLowerBound().compareTo(minimum) < 0) {
                    lh_domain = lh_domain.intersect(minimum, IntDomain.MAX_DOMAIN_VALUE);
                    if (lh_domain.isEmpty()) {
                        return false;
                    }
                    variables[1].updateDomain(lh_domain, context);
                }
                if (rh_domain.getLowerBound().compareTo(minimum) < 0) {
                    rh_domain = rh_domain.intersect(minimum, IntDomain.MAX_DOMAIN_VALUE);
                    if (rh_domain.isEmpty()) {
                        return false;
                    }
                    variables[2].updateDomain(rh_domain, context);
                }
                return true;
            }

            // Open case: the minimum lies between the smaller lower bound and the smaller upper
            // bound. Example: operands [3,10] and [5,8] bound the result to [3,8].
            result = result_domain.intersect(lh_domain.getLowerBound().min(rh_domain.getLowerBound()),
                    lh_domain.getUpperBound().min(rh_domain.getUpperBound()));
            if (result.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(result, context);

            // Operands cannot be lower than the minimum
            if (lh_domain.getLowerBound().compareTo(result.getLowerBound()) < 0) {
                lh_domain = lh_domain.intersect(result.getLowerBound(),
                        IntDomain.MAX_DOMAIN_VALUE);
            }
            if (rh_domain.getLowerBound().compareTo(result.getLowerBound()) < 0) {
                rh_domain = rh_domain.intersect(result.getLowerBound(),
                        IntDomain.MAX_DOMAIN_VALUE);
            }
            // If one operand is above every possible minimum, the other one is the minimum
            if (lh_domain.getLowerBound().compareTo(result.getUpperBound()) > 0) {
                // Example: left [9,12] and right [3,8] give result [3,8]; left cannot be the
                // minimum, so right and the result are narrowed to their common values.
                result = (IntDomain) result.intersect(rh_domain);
                rh_domain = result;
            }
            if (rh_domain.getLowerBound().compareTo(result.getUpperBound()) > 0) {
                result = (IntDomain) result.intersect(lh_domain);
                lh_domain = result;
            }
            // check for contradiction !
            if (result.isEmpty()) {
                return false;
            }
            if (lh_domain.isEmpty()) {
                return false;
            }
            if (rh_domain.isEmpty()) {
                return false;
            }
            // The result is written again because the operand tests may have narrowed it after the
            // first update.
            variables[0].updateDomain(result, context);
            variables[1].updateDomain(lh_domain, context);
            variables[2].updateDomain(rh_domain, context);
            return true;
        }
    }

    /**
     * propagates max(max_a, max_b) == max_result.
     *
     * <p>Follows the same rules as MINIMUM, with maximum instead of minimum.</p>
     *
     */
    public static class MaxOfPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param output_max output of the max operation
         * @param left first operand
         * @param right second operand
         */
        public MaxOfPropagator(SearchStateTracker context, Variable output_max, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = output_max;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();

            IntDomain result;

            if (variables[1].isInstantiated() && variables[2].isInstantiated()) {
                BigInteger maximum = lh_domain.value().max(rh_domain.value());
                if (!result_domain.contains(maximum)) {
                    return false;
                }
                if (!variables[0].isInstantiated()) {
                    variables[0].updateDomain(new IntDomain(maximum), context);
                }
                return true;
            }

            if (variables[0].isInstantiated()) {
                // A fixed maximum must be reachable by at least one operand, and both operands are
                // capped at it.
                BigInteger maximum = result_domain.value();
                if (!lh_domain.contains(maximum) && !rh_domain.contains(maximum)) {
                    return false;
                }
                if (lh_domain.getUpperBound().compareTo(maximum) > 0) {
                    lh_domain = lh_domain.intersect(IntDomain.MIN_DOMAIN_VALUE, maximum);
                    if (lh_domain.isEmpty()) {
                        return false;
                    }
                    variables[1].updateDomain(lh_domain, context);
                }
                if (rh_domain.getUpperBound().compareTo(maximum) > 0) {
                    rh_domain = rh_domain.intersect(IntDomain.MIN_DOMAIN_VALUE, maximum);
                    if (rh_domain.isEmpty()) {
                        return false;
                    }
                    variables[2].updateDomain(rh_domain, context);
                }
                return true;
            }

            // Open case: the maximum lies between the larger lower bound and the larger upper
            // bound. Example: operands [3,10] and [5,8] bound it to [5,10].
            result = result_domain.intersect(lh_domain.getLowerBound().max(rh_domain.getLowerBound()),
                    lh_domain.getUpperBound().max(rh_domain.getUpperBound()));
            if (result.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(result, context);

            // Operands cannot be higher than the maximum
            if (lh_domain.getUpperBound().compareTo(result.getUpperBound()) > 0) {
                lh_domain = lh_domain.intersect(IntDomain.MIN_DOMAIN_VALUE, result.getUpperBound());
            }
            if (rh_domain.getUpperBound().compareTo(result.getUpperBound()) > 0) {
                rh_domain = rh_domain.intersect(IntDomain.MIN_DOMAIN_VALUE, result.getUpperBound());
            }
            // If one operand is below every possible maximum, the other one is the maximum
            if (lh_domain.getUpperBound().compareTo(result.getLowerBound()) < 0) {
                // An operand whose upper bound is below every possible maximum is never the
                // maximum, so the other operand and the result take their common values.
                result = (IntDomain) result.intersect(rh_domain);
                rh_domain = result;
            }
            if (rh_domain.getUpperBound().compareTo(result.getLowerBound()) < 0) {
                result = (IntDomain) result.intersect(lh_domain);
                lh_domain = result;
            }
            // check for contradiction !
            if (result.isEmpty()) {
                return false;
            }
            if (lh_domain.isEmpty()) {
                return false;
            }
            if (rh_domain.isEmpty()) {
                return false;
            }
            // The result is written again since the operand tests can narrow it after the first
            // update.
            variables[0].updateDomain(result, context);
            variables[1].updateDomain(lh_domain, context);
            variables[2].updateDomain(rh_domain, context);
            return true;
        }
    }

    /**
     * Propagates the logical {@code result == left ^ right} on single bits.
     */
    public static class LogicalXorPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the output operand.
         * @param left the left operand.
         * @param right the right operand.
         */
        public LogicalXorPropagator(SearchStateTracker context, Variable result, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IDomain result_domain = variables[0].getDomain();
            IDomain lh_domain = variables[1].getDomain();
            IDomain rh_domain = variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean lh_instance = variables[1].isInstantiated();
            boolean rh_instance = variables[2].isInstantiated();
            if (lh_instance && rh_instance) {
                // Two fixed operands give the result directly.
                BigInteger result = lh_domain.value().xor(rh_domain.value());
                if (!result_domain.contains(result)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(result), context);
                return true;
            }
            // A known operand turns the relation between the other two into equality or inequality
            if (result_instance && variables[0].value().equals(BigInteger.ZERO)) {
                // Fixing one of the three bits turns the relation between the other two into
                // equality (known bit zero) or inequality (known bit one); that relation is handed
                // to a new Equals or NotEquals over those two, and its propagate outcome is
                // returned.
                return new Equals(null, false, new Variable[]{variables[1], variables[2]}).propagate(context);
            }
            if (result_instance && variables[0].value().equals(BigInteger.ONE)) {
                return new NotEquals(null, new Variable[]{variables[1], variables[2]}).propagate(context);
            }
            if (lh_instance && variables[1].value().equals(BigInteger.ZERO)) {
                return new Equals(null, false, new Variable[]{variables[0], variables[2]}).propagate(context);
            }
            if (lh_instance && variables[1].value().equals(BigInteger.ONE)) {
                return new NotEquals(null, new Variable[]{variables[0], variables[2]}).propagate(context);
            }
            if (rh_instance && variables[2].value().equals(BigInteger.ZERO)) {
                return new Equals(null, false, new Variable[]{variables[0], variables[1]}).propagate(context);
            }
            if (rh_instance && variables[2].value().equals(BigInteger.ONE)) {
                return new NotEquals(null, new Variable[]{variables[0], variables[1]}).propagate(context);
            }
            return true;
        }
    }

    /**
     * Propagates the logical {@code result == left || right} on single bits.
     */
    public static class LogicalOrPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the output operand.
         * @param left the left operand.
         * @param right the right operand.
         */
        public LogicalOrPropagator(SearchStateTracker context, Variable result, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IDomain result_domain = variables[0].getDomain();
            IDomain lh_domain = variables[1].getDomain();
            IDomain rh_domain = variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean lh_instance = variables[1].isInstantiated();
            boolean rh_instance = variables[2].isInstantiated();
            if (lh_instance && rh_instance) {
                BigInteger result = lh_domain.value().or(rh_domain.value());
                if (!result_domain.contains(result)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(result), context);
                return true;
            }
            // A false result needs both operands false.
            if (result_instance && variables[0].value().equals(BigInteger.ZERO)) {
                if (!lh_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                if (!rh_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                variables[2].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            // A true result with one operand fixed false forces the other true; otherwise nothing
            // is narrowed.
            if (result_instance && variables[0].value().equals(BigInteger.ONE)) {
                if (lh_instance && variables[1].value().equals(BigInteger.ZERO)) {
                    if (!rh_domain.contains(BigInteger.ONE)) {
                        return false;
                    }
                    variables[2].updateDomain(new IntDomain(BigInteger.ONE), context);
                    return true;
                }
                if (rh_instance && variables[2].value().equals(BigInteger.ZERO)) {
                    if (!lh_domain.contains(BigInteger.ONE)) {
                        return false;
                    }
                    variables[1].updateDomain(new IntDomain(BigInteger.ONE), context);
                    return true;
                }
                return true;
            }
            // Either operand true makes the result true.
            if (lh_instance && variables[1].value().equals(BigInteger.ONE)) {
                if (!result_domain.contains(BigInteger.ONE)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ONE), context);
                return true;
            }
            if (rh_instance && variables[2].value().equals(BigInteger.ONE)) {
                if (!result_domain.contains(BigInteger.ONE)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ONE), context);
                return true;
            }
            return true;
        }
    }

    /**
     * Propagates {@code not_result == !input_not}.
     *
     * <p>Logic means, that a non-zero value represents <b>true</b>, and
     * <b>zero</b> represents <b>false</b>.</p>
     */
    public static class NotPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result_not : Result of logical negation.
         * @param input_not : The input value
         */
        public NotPropagator(SearchStateTracker context, Variable result_not, Variable input_not) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result_not;
            variables[1] = input_not;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean source_instance = variables[1].isInstantiated();

            // Any non-zero result counts as true, so the input must be zero.
            if (result_instance && !variables[0].value().equals(BigInteger.ZERO)) {
                if (!source_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            // A false result only removes zero from the input, since every non-zero input is true.
            if (result_instance && variables[0].value().equals(BigInteger.ZERO)) {
                IntDomain result = source_domain.remove(BigInteger.ZERO);
                if (result.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(result, context);
                return true;
            }
            // The same rules run from a fixed input: non-zero fixes the result to zero, zero
            // removes zero from the result.
            if (source_instance && !variables[1].value().equals(BigInteger.ZERO)) {
                if (!result_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            if (source_instance && variables[1].value().equals(BigInteger.ZERO)) {
                IntDomain result = result_domain.remove(BigInteger.ZERO);
                if (result.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(result, context);
                return true;
            }
            return true;
        }
    }

    /**
     * Propagates the logical {@code result == left && right} on single bits.
     */
    public static class LogicalAndPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result the output operand.
         * @param left the left operand.
         * @param right the right operand.
         */
        public LogicalAndPropagator(SearchStateTracker context, Variable result, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IDomain result_domain = variables[0].getDomain();
            IDomain lh_domain = variables[1].getDomain();
            IDomain rh_domain = variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean lh_instance = variables[1].isInstantiated();
            boolean rh_instance = variables[2].isInstantiated();
            if (lh_instance && rh_instance) {
                BigInteger result = lh_domain.value().and(rh_domain.value());
                if (!result_domain.contains(result)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(result), context);
                return true;
            }
            // A true result needs both operands true.
            if (result_instance && variables[0].value().equals(BigInteger.ONE)) {
                if (!lh_domain.contains(BigInteger.ONE)) {
                    return false;
                }
                if (!rh_domain.contains(BigInteger.ONE)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(BigInteger.ONE), context);
                variables[2].updateDomain(new IntDomain(BigInteger.ONE), context);
                return true;
            }
            // A false result with one operand fixed true forces the other false; otherwise nothing
            // is narrowed.
            if (result_instance && variables[0].value().equals(BigInteger.ZERO)) {
                if (lh_instance && variables[1].value().equals(BigInteger.ONE)) {
                    if (!rh_domain.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    variables[2].updateDomain(new IntDomain(BigInteger.ZERO), context);
                    return true;
                }
                if (rh_instance && variables[2].value().equals(BigInteger.ONE)) {
                    if (!lh_domain.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                    return true;
                }
                return true;
            }
            // Either operand false makes the result false.
            if (lh_instance && variables[1].value().equals(BigInteger.ZERO)) {
                if (!result_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            if (rh_instance && variables[2].value().equals(BigInteger.ZERO)) {
                if (!result_domain.contains(BigInteger.ZERO)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(BigInteger.ZERO), context);
                return true;
            }
            return true;
        }
    }

    /**
     * Propagates {@code quotient == dividend / divisor}.
     */
    public static class DividePropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param quotient the output.
         * @param dividend the dividend.
         * @param divisor the divisor.
         */
        public DividePropagator(SearchStateTracker context, Variable quotient, Variable dividend, Variable divisor) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = quotient;
            variables[1] = dividend;
            variables[2] = divisor;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain quotient_domain = (IntDomain) variables[0].getDomain();
            IntDomain dividend_domain = (IntDomain) variables[1].getDomain();
            IntDomain divisor_domain = (IntDomain) variables[2].getDomain();
            boolean quotient_instance = variables[0].isInstantiated();
            boolean dividend_instance = variables[1].isInstantiated();
            boolean divisor_instance = variables[2].isInstantiated();

            // Under fast convergence the dividend width is set to the quotient and divisor widths
            // together, on every call.
            if (variables[0].getModel().isFastConvergence()) {
                variables[1].setNofBits(variables[0].nofBits() + variables[2].nofBits());
            }

            if (quotient_domain.isDiscrete()) {
                if (divisor_instance && variables[1].isDiscreteAllowed() && !dividend_instance) {
                    BigInteger factor = variables[2].value();
                    IntDomain productDomain = quotient_domain.newDomain();
                    for (IntDomain.IntSubDomain subDomain : quotient_domain.getSubDomains()) {
                        // Dividends giving truncated quotients in [lo, hi] for a fixed positive
                        // factor f span [lo * f, (hi + 1) * f - 1]. Example: quotient [2,3] and f
                        // 4 give dividends [8,15].
                        productDomain.addSubdomain(subDomain.getLowerBound().multiply(factor),
                                subDomain.getUpperBound().add(BigInteger.ONE).multiply(factor).subtract(BigInteger.ONE));
                    }
                    dividend_domain = dividend_domain.discrete(productDomain);
                    variables[1].updateDomain(dividend_domain, context);
                }
                if (dividend_instance && variables[2].isDiscreteAllowed() && !divisor_instance) {
                    BigInteger factor = variables[1].value();
                    IntDomain productDomain = quotient_domain.newDomain();
                    for (IntDomain.IntSubDomain subDomain : quotient_domain.getSubDomains()) {
                        // Only non-negative quotient ranges are mapped; divisors giving n / d in
                        // [lo, hi] span [n / (hi + 1) + 1, n / max(lo, 1)]. Example: dividend 20
                        // and quotient [4,5] give divisors [4,5].
                        if (subDomain.getUpperBound().signum() >= 0) {
                            productDomain.addSubdomain(factor.divide(subDomain.getUpperBound().add(BigInteger.ONE)).add(BigInteger.ONE),
                                    factor.divide(subDomain.getLowerBound().max(BigInteger.ONE)));
                        }
                    }
                    divisor_domain = divisor_domain.discrete(productDomain);
                    variables[2].updateDomain(divisor_domain, context);
                }
            }
            if (dividend_instance && divisor_instance) {
                BigInteger dividend = dividend_domain.value();
                BigInteger divisor = divisor_domain.value();
                if (divisor.equals(BigInteger.ZERO)) {
                    return false;
                }
                // The truncated quotient is clamped to the domain range before the membership
                // test.
                BigInteger quotient = clampToDomain(dividend.divide(divisor));
                if (!quotient_domain.contains(quotient)) {
                    return false;
                }
                variables[0].updateDomain(new IntDomain(quotient), context);
                return true;
            }
            if (quotient_instance && divisor_instance) {
                BigInteger quotient = quotient_domain.value();
                BigInteger divisor = divisor_domain.value();
                // |dividend| lies in [|q * d|, |q * d| + |d| - 1], with the sign of q * d (either sign when q is 0)
                BigInteger low = quotient.multiply(divisor).abs();
                // Example: quotient 3 and divisor 4 give dividends [12,15]; quotient -3 gives
                // [-15,-12]; quotient 0 gives [-3,3].
                BigInteger high = low.add(divisor.abs()).subtract(BigInteger.ONE);
                int sign = quotient.signum() * divisor.signum();
                IntDomain newDomain = dividend_domain.intersect(sign > 0 ? low : high.negate(), sign < 0 ? low.negate() : high);
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(newDomain, context);
                return true;
            }
            if (quotient_instance && dividend_instance) {
                BigInteger quotient = quotient_domain.value();
                BigInteger dividend = dividend_domain.value();
                // A zero quotient holds for any divisor larger in magnitude than the dividend, so
                // no bound is applied.
                if (quotient.equals(BigInteger.ZERO)) {
                    return true;
                }
                // |divisor| lies in [|n| / (|q| + 1) + 1, |n| / |q|], with the sign of n * q
                BigInteger low = dividend.abs().divide(quotient.abs().add(BigInteger.ONE)).add(BigInteger.ONE);
                // Example: dividend 20 and quotient 4 give low 20 / 5 + 1 = 5 and high 20 / 4 = 5,
                // so the divisor is 5; dividend -20 flips it to -5.
                BigInteger high = dividend.abs().divide(quotient.abs());
                boolean negative = dividend.signum() * quotient.signum() < 0;
                IntDomain newDomain = divisor_domain.intersect(negative ? high.negate() : low, negative ? low.negate() : high);
                if (newDomain.isEmpty()) {
                    return false;
                }
                variables[2].updateDomain(newDomain, context);
                return true;
            }
            return true;
        }
    }

    /**
     * Constraint to express that a block starting at {@code x} with the given
     * size and stride lies inside the allowed set of values.
     */
    public static class SetMembershipPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Allowed Domain.
         */
        private IntDomain allowedDomain;

        /**
         * Constraint x is member of the values.
         *
         * @param context
         * @param allowed allowed domain of values.
         * @param x member bitvector
         * @param size size of the set
         * @param stride stride of the values
         */
        public SetMembershipPropagator(SearchStateTracker context, IntDomain allowed, Variable x, Variable size, Variable stride) {
            this.context = context;
            allowedDomain = allowed;
            variables = new Variable[3];
            variables[0] = x;
            variables[1] = size;
            variables[2] = stride;
        }

        @Override
        public boolean isSatisfied() {
            IntDomain x = (IntDomain) variables[0].getDomain();
            IntDomain size = (IntDomain) variables[1].getDomain();
            IntDomain stride = (IntDomain) variables[2].getDomain();

            // Keep the allowed sub-domains that still hold a block of the minimal
            // size once their start is aligned to the minimal stride.
            IntDomain validSet = new IntDomain();
            List<IntDomain.IntSubDomain> subs = allowedDomain.getSubDomains();
            // Only the lower bounds of size and stride take part in filtering the allowed set.
            BigInteger sizeLower = size.getLowerBound();

            for (IntDomain.IntSubDomain sub: subs) {
                // A sub-domain smaller than the minimal block size cannot hold a block at all.
                if (sub.size().compareTo(sizeLower) < 0) {
                    continue;
                }
                BigInteger alignedLower = sub.getLowerBound();
                BigInteger strideLower = stride.getLowerBound();

                // The start is rounded up to a multiple of the smallest stride; a zero stride
                // leaves it as is. Example: sub-domain [5,20], stride 4 and size 8 give start 8
                // with 13 values left, so [8,20] is kept.
                if (!strideLower.equals(BigInteger.ZERO)) {
                    BigInteger[] div = alignedLower.divideAndRemainder(strideLower);
                    if (!div[1].equals(BigInteger.ZERO)) {
                        alignedLower = div[0].add(BigInteger.ONE).multiply(strideLower);
                    } else {
                        alignedLower = div[0].multiply(strideLower);
                    }
                }
                if (sub.getUpperBound().subtract(alignedLower).add(BigInteger.ONE).compareTo(sizeLower) < 0) {
                    continue;
                }
                validSet.addSubdomain(alignedLower, sub.getUpperBound());
            }
            validSet.updateBounds();
            // now we just have to intersect x with all the valid sub-domains.
            IntDomain newX = (IntDomain) x.intersect(validSet);
            if (newX.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(newX, context);

            subs = validSet.getSubDomains();
            // x's lower bound is aligned the same way, and x must leave room for the minimal size
            // below the top of the valid set. Example: a valid set ending at 20 and size 8 cap x
            // at 13.
            BigInteger alignedLower = newX.getLowerBound();
            BigInteger strideLower = stride.getLowerBound();

            if (!strideLower.equals(BigInteger.ZERO)) {
                BigInteger[] div = alignedLower.divideAndRemainder(strideLower);
                if (!div[1].equals(BigInteger.ZERO)) {
                    alignedLower = div[0].add(BigInteger.ONE).multiply(strideLower);
                } else {
                    alignedLower = div[0].multiply(strideLower);
                }
            }
            // New x shall fit the requirements of the lower size.
            newX = newX.intersect(alignedLower,
                    validSet.getUpperBound().subtract(size.getLowerBound()).add(BigInteger.ONE));
            if (newX.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(newX, context);

            // calculate the maximum size
            BigInteger maxSize = BigInteger.ZERO;
            // The largest block size is the largest valid sub-domain starting at or below x's
            // upper bound; one that straddles the aligned start loses the aligned start minus x's
            // lower bound.
            for (IntDomain.IntSubDomain sub: subs) {
                if (newX.getUpperBound().compareTo(sub.getLowerBound()) < 0) {
                    // the rest of the subs are no longer candidates
                    break;
                }
                if (sub.getLowerBound().compareTo(alignedLower) < 0
                        && sub.getUpperBound().compareTo(alignedLower) > 0) {
                    maxSize = maxSize.max(sub.size().subtract(alignedLower.subtract(newX.getLowerBound())));
                    continue;
                }
                maxSize = maxSize.max(sub.size());
            }
            IntDomain newSize = size.intersect(BigInteger.ZERO, maxSize);
            if (newSize.isEmpty()) {
                return false;
            }
            variables[1].updateDomain(newSize, context);

            // the stride cannot exceed the largest power of 2 that fits the allowed values
            BigInteger maxStride = BigInteger.ONE.shiftLeft(validSet.getUpperBound().bitLength());
            // Example: a valid set ending at 100 (7 bits) gives 2^7 = 128, above 100, so the
            // stride is capped at 64.
            if (maxStride.compareTo(validSet.getUpperBound()) > 0) {
                maxStride = BigInteger.ONE.shiftLeft(validSet.getUpperBound().bitLength() - 1);
            }
            IntDomain newStride = stride.intersect(BigInteger.ZERO, maxStride);
            if (newStride.isEmpty()) {
                return false;
            }
            variables[2].updateDomain(newStride, context);

            // With x fixed, x must lie inside a valid sub-domain and the block must reach its end
            // through directly adjacent sub-domains. Example: x 8 and size 4 give block end 11;
            // sub-domains [8,9] and [10,15] join to reach it.
            if (variables[0].isInstantiated()) {
                BigInteger xval = newX.value();
                int ix = validSet.indexOf(xval);
                if (ix < 0) {
                    return false;
                }
                // The block must end inside contiguous valid sub-domains
                BigInteger blockEnd = xval.add(newSize.getLowerBound().max(BigInteger.ONE)).subtract(BigInteger.ONE);
                BigInteger alignedUpper = subs.get(ix).getUpperBound();
                if (alignedUpper.compareTo(blockEnd) < 0) {
                    for (int i = ix + 1; i < subs.size(); i++) {
                        IntDomain.IntSubDomain isub = subs.get(i);
                        if (alignedUpper.add(BigInteger.ONE).equals(isub.getLowerBound())) {
                            alignedUpper = isub.getUpperBound();
                            if (alignedUpper.compareTo(blockEnd) >= 0) {
                                break;
                            }
                        }
                    }
                }
                if (alignedUpper.compareTo(blockEnd) < 0) {
                    return false;
                }
                // The stride is also capped by the alignment of x, e.g. x 24 allows strides up to
                // 8.
                BigInteger align = alignmentUnit(newX.value());
                IntDomain alignedStride = newStride.intersect(BigInteger.ZERO, align);
                if (alignedStride.isEmpty()) {
                    return false;
                }
                variables[2].updateDomain(alignedStride, context);
                return true;
            }
            // check if there is at least one sub that can hold the minimal size
            for (IntDomain.IntSubDomain sub: subs) {
                // Open x: at least one valid sub-domain must be able to hold the minimal size.
                if (sub.size().compareTo(newSize.getLowerBound()) >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The alignment unit is the power of 2 given by the lowest set bit of
         * the value, e.g. 00100 gives 4 and 1010000 gives 16, capped at 2^64.
         *
         * @return the unit
         */
        private static BigInteger alignmentUnit(BigInteger value) {
            int alignSize = value.getLowestSetBit();
            // Zero has no set bit, so getLowestSetBit returns -1 and the cap is used.
            if (alignSize < 0) {
                return BigInteger.ONE.shiftLeft(64);
            } else {
                return BigInteger.ONE.shiftLeft(Math.min(64, alignSize));
            }
        }
    }

    /**
     * Propagate a xor b = c.
     */
    public static class XorPropagator implements Satisfiable {
        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constraint for result of xor.
         *
         * @param context
         * @param result_xor
         * @param left
         * @param right
         */
        public XorPropagator(SearchStateTracker context, Variable result_xor, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result_xor;
            variables[1] = left;
            variables[2] = right;
        }

        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();
            
            // XOR is its own inverse, so any two fixed values give the third. Example: 6 ^ 3 = 5
            // and 5 ^ 3 = 6.
            if (variables[1].isInstantiated() && variables[2].isInstantiated()) {
                BigInteger result = lh_domain.value().xor(rh_domain.value());
                if (!result_domain.contains(result)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(result), context);
                    return true;
                }
            } else if (variables[0].isInstantiated() && variables[2].isInstantiated()) {
                BigInteger result = result_domain.value().xor(rh_domain.value());
                if (!lh_domain.contains(result)) {
                    return false;
                } else {
                    variables[1].updateDomain(new IntDomain(result), context);
                    return true;
                }
            } else if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
                BigInteger result = result_domain.value().xor(lh_domain.value());
                if (!rh_domain.contains(result)) {
                    return false;
                } else {
                    variables[2].updateDomain(new IntDomain(result), context);
                    return true;
                }
            }
            // With fewer than two fixed values nothing is narrowed.
            return true;
        }
    }

    /**
     * Propagates {@code bwor_result@n == bwor_left@n | bwor_right@n}.
     *
     * <p>If both operands are known, we do the bitwise OR. Otherwise the
     * output is bounded by the OR of the operand bounds; a zero output forces
     * both operands to zero, and a known non-zero output restricts the bits
     * of the operands.</p>
     */
    public static class OrPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result_or the output operand.
         * @param left the left operand.
         * @param right the right operand.
         */
        public OrPropagator(SearchStateTracker context,
                               Variable result_or,
                               Variable left,
                               Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result_or;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();

            if (variables[1].isInstantiated() && variables[2].isInstantiated()) {
                BigInteger result = lh_domain.value().or(rh_domain.value());
                if (!result_domain.contains(result)) {
                    return false;
                } else {
                    // The result is written only if it is still open.
                    if (!variables[0].isInstantiated()) {
                        variables[0].updateDomain(new IntDomain(result), context);
                    }
                    return true;
                }
            }

            // An OR is no less than the larger operand of the same sign, else than the smaller one;
            // it is negative with a negative operand, else it has no more bits than the larger one
            BigInteger lower, upper;
            // Example: non-negative operands [2,5] and [4,9] give lower bound 4 and upper bound
            // 2^4 - 1 = 15.
            if (lh_domain.getLowerBound().signum() >= 0 && rh_domain.getLowerBound().signum() >= 0) {
                lower = lh_domain.getLowerBound().max(rh_domain.getLowerBound());
            } else {
                lower = lh_domain.getLowerBound().min(rh_domain.getLowerBound());
            }
            // A negative operand sets the sign bit of the OR, so the result is negative and its
            // upper bound is -1.
            if (lh_domain.getUpperBound().signum() < 0 || rh_domain.getUpperBound().signum() < 0) {
                upper = IntDomain.NEG_ONE;
            } else {
                upper = BigInteger.ONE.shiftLeft(lh_domain.getUpperBound().max(rh_domain.getUpperBound()).bitLength())
                        .subtract(BigInteger.ONE);
            }
            IntDomain domain = result_domain.intersect(lower, upper);
            if (domain.isEmpty()) {
                return false;
            } else {
                variables[0].updateDomain(domain, context);
                // A zero OR needs both operands zero.
                if (variables[0].isInstantiated() &&
                        variables[0].value().equals(BigInteger.ZERO)) {
                    // All must be zero, as or result is zero
                    if (!lh_domain.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    if (!rh_domain.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    variables[1].updateDomain(new IntDomain(BigInteger.ZERO), context);
                    variables[2].updateDomain(new IntDomain(BigInteger.ZERO), context);

                    return true;
                }
            }

            if (variables[0].isInstantiated() && variables[2].isInstantiated()) {
                // excluding left
                BigInteger result = domain.value().and(rh_domain.value());
                if (!result.equals(domain.value()) && !result.equals(rh_domain.value())) {
                    // One must be subset !
                    return false;
                }
                // Bits the fixed right operand lacks can only come from the left, so the left is
                // narrowed with the result as pattern and the complement of the right as mask.
                // Example: result 13 (1101) and right 5 (0101) require left bit 3 set and bit 1
                // clear.
                domain = BitDomain.fromMask(lh_domain, domain.value(), rh_domain.value().not());
                if (domain.isEmpty()) {
                    return false;
                } else {
                    variables[1].updateDomain(domain, context);
                    return true;
                }
            } else if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
                // Excluding right
                BigInteger result = domain.value().and(lh_domain.value());
                if (!result.equals(domain.value()) && !result.equals(lh_domain.value())) {
                    // One must be subset !
                    return false;
                }
                domain = BitDomain.fromMask(rh_domain, domain.value(), lh_domain.value().not());
                if (domain.isEmpty()) {
                    return false;
                } else {
                    variables[2].updateDomain(domain, context);
                    return true;
                }
            }
            // Only out is instantiated
            if (variables[0].isInstantiated() && !variables[0].value().equals(BigInteger.ZERO)) {
                // Only a non-zero output fixed: wherever it has a zero bit, both operands must
                // have zero, so the output is the pattern and its complement the mask. Example:
                // output 5 leaves only bits 0 and 2 free.
                IntDomain lh_new = BitDomain.fromMask(lh_domain,
                        domain.value(),
                        domain.value().not());
                if (lh_new.isEmpty()) {
                    return false;
                }
                IntDomain rh_new = BitDomain.fromMask(rh_domain,
                        domain.value(),
                        domain.value().not());
                if (rh_new.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(lh_new, context);
                variables[2].updateDomain(rh_new, context);
                return true;
            }

            return true;
        }
    }

    /**
     * Propagates {@code bwnot_result@n == ~bwnot_source@m}.
     *
     * <p>If the input value is known, the output is set to its bitwise
     * inverse, and the other way around.</p>
     *
     * <p>If none is known, each domain is bounded by the inverted bounds of
     * the other one (the inverse of the upper bound becomes the lower
     * bound).</p>
     */
    public static class BitNotPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result_not the output result.
         * @param source the input.
         */
        public BitNotPropagator(SearchStateTracker context, Variable result_not, Variable source) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result_not;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();

            if (variables[1].isInstantiated()) {
                // ~x equals -x - 1, so the inverse is exact in both directions.
                BigInteger inverse = source_domain.value().not();
                if (!result_domain.contains(inverse)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(inverse), context);
                    return true;
                }
            } else if (variables[0].isInstantiated()) {
                BigInteger inverse = result_domain.value().not();
                if (!source_domain.contains(inverse)) {
                    return false;
                } else {
                    variables[1].updateDomain(new IntDomain(inverse), context);
                    return true;
                }
            }

            // ~ reverses order, so the bounds swap. Example: source [2,5] bounds the result to
            // [-6,-3], and the source is then re-bounded from that narrowed result.
            IntDomain result = result_domain.intersect(source_domain.getUpperBound().not(), source_domain.getLowerBound().not());
            if (result.isEmpty()) {
                return false;
            } else {
                variables[0].updateDomain(result, context);
            }

            result = source_domain.intersect(result.getUpperBound().not(), result.getLowerBound().not());
            if (result.isEmpty()) {
                return false;
            } else {
                variables[1].updateDomain(result, context);
            }

            return true;
        }
    }

    /**
     * Propagates {@code bwand_result@n == bwand_left@n & bwand_right@n}.
     *
     * <p>If both operands are known, we do the bitwise AND.</p>
     *
     * <p>If the output and one operand are known, the output bits must be
     * set in that operand, and the other operand gets the output bits at the
     * positions set in the known operand.</p>
     *
     * <p>If only a non-zero output is known, its set bits must be set in both
     * operands.</p>
     */
    public static class AndPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         */
        public AndPropagator(SearchStateTracker context, Variable result_andw, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result_andw;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();

            if (variables[1].isInstantiated() && variables[2].isInstantiated()) {
                // Lets calculate first
                BigInteger result = lh_domain.value().and(rh_domain.value());
                if (!result_domain.contains(result)) {
                    return false;
                } else {
                    variables[0].updateDomain(new IntDomain(result), context);
                    return true;
                }
            } else if (variables[0].isInstantiated() && variables[2].isInstantiated()) {
                // Every result bit must be set in the fixed operand.
                if (!result_domain.value().and(rh_domain.value()).equals(result_domain.value())) {
                    return false;
                } else {
                    // At positions set in the fixed right operand the left must match the result;
                    // elsewhere it is free. Example: result 4 (100) and right 6 (110) need left
                    // bit 2 set and bit 1 clear.
                    IntDomain new_domain = BitDomain.fromMask(lh_domain, result_domain.value(), rh_domain.value());
                    if (new_domain.isEmpty()) {
                        return false;
                    } else {
                        variables[1].updateDomain(new_domain, context);
                        return true;
                    }
                }
            } else if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
                if (!result_domain.value().and(lh_domain.value()).equals(result_domain.value())) {
                    return false;
                } else {
                    IntDomain new_domain = BitDomain.fromMask(rh_domain, result_domain.value(), lh_domain.value());
                    if (new_domain.isEmpty()) {
                        return false;
                    } else {
                        variables[2].updateDomain(new_domain, context);
                        return true;
                    }
                }
            } else if (variables[0].isInstantiated() && !variables[0].value().equals(BigInteger.ZERO)) {
                // Only a non-zero output fixed: its set bits are required in both operands, so it
                // serves as pattern and mask at once.
                IntDomain lh_new = BitDomain.fromMask(lh_domain, result_domain.value(), result_domain.value());
                if (lh_new.isEmpty()) {
                    return false;
                }
                IntDomain rh_new = BitDomain.fromMask(rh_domain, result_domain.value(), result_domain.value());
                if (rh_new.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(lh_new, context);
                variables[2].updateDomain(rh_new, context);
                return true;
            }

            return true;
         }
    }

    /**
     * propagates {@code out@n == left_op@n + right_op@n}, wrapped to the bit
     * width of the computed variable.
     *
     * <p>When two of the three variables are instantiated, the third one is
     * computed from them. Otherwise the bounds are propagated, taking a
     * possible overflow of the output into account.</p>
     */
    public static class AddPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result_add the output value.
         * @param left The left operand.
         * @param right The right operand.
         */
        public AddPropagator(SearchStateTracker context, Variable result_add, Variable left, Variable right) {
            this.context = context;
            variables = new Variable[3];
            variables[0] = result_add;
            variables[1] = left;
            variables[2] = right;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain lh_domain = (IntDomain) variables[1].getDomain();
            IntDomain rh_domain = (IntDomain) variables[2].getDomain();
            boolean result_instance = variables[0].isInstantiated();
            boolean lh_instance = variables[1].isInstantiated();
            boolean rh_instance = variables[2].isInstantiated();

            if (result_domain.isDiscrete()) {
                // With one addend fixed, the other's candidate ranges are the output ranges minus
                // that addend, passed to discrete().
                if (rh_instance && variables[1].isDiscreteAllowed() && !lh_instance) {
                    BigInteger addend = variables[2].value();
                    IntDomain diffDomain = result_domain.newDomain();
                    for (IntDomain.IntSubDomain subDomain : result_domain.getSubDomains()) {
                        diffDomain.addSubdomain(subDomain.getLowerBound().subtract(addend),
                                subDomain.getUpperBound().subtract(addend));
                    }
                    lh_domain = lh_domain.discrete(diffDomain);
                    variables[1].updateDomain(lh_domain, context);
                }
                if (lh_instance && variables[2].isDiscreteAllowed() && !rh_instance) {
                    BigInteger addend = variables[1].value();
                    IntDomain diffDomain = result_domain.newDomain();
                    for (IntDomain.IntSubDomain subDomain : result_domain.getSubDomains()) {
                        diffDomain.addSubdomain(subDomain.getLowerBound().subtract(addend),
                                subDomain.getUpperBound().subtract(addend));
                    }
                    rh_domain = rh_domain.discrete(diffDomain);
                    variables[2].updateDomain(rh_domain, context);
                }
            }

            if (lh_instance && rh_instance) {
                // Example: 8-bit unsigned 200 + 100 = 300 wraps to 44.
                BigInteger result = wrapToBits(lh_domain.value().add(rh_domain.value()),
                        variables[0].isSigned(),
                        variables[0].nofBits());
                if (!result_domain.contains(result)) {
                    return false;
                }
                // a difference posted as left = result - right must come back on the left's width
                if (!wrapToBits(result.subtract(rh_domain.value()), variables[1].isSigned(), variables[1].nofBits())
                        .equals(wrapToBits(lh_domain.value(), variables[1].isSigned(), variables[1].nofBits()))) {
                    return false;
                }
                // Continuing the example, 44 - 100 = -56 wraps back to 200 on an 8-bit unsigned
                // left, matching the left operand, so the result is fixed to 44.
                variables[0].updateDomain(new IntDomain(result), context);
                return true;
            } else if (result_instance && rh_instance) {
                // A fixed sum and addend give the other addend by subtraction, wrapped to its own
                // width and sign.
                BigInteger result = wrapToBits(result_domain.value().subtract(rh_domain.value()),
                        variables[1].isSigned(),
                        variables[1].nofBits());
                if (!lh_domain.contains(result)) {
                    return false;
                }
                variables[1].updateDomain(new IntDomain(result), context);
                return true;
            } else if (result_instance && lh_instance) {
                BigInteger result = wrapToBits(result_domain.value().subtract(lh_domain.value()),
                        variables[2].isSigned(),
                        variables[2].nofBits());
                if (!rh_domain.contains(result)) {
                    return false;
                }
                variables[2].updateDomain(new IntDomain(result), context);
                return true;
            }

            int result_bitlength = variables[0].nofBits();
            // Sizes are the bit lengths the operand bounds need, capped by the declared widths.
            int lh_bitlength = Math.min(variables[1].nofBits(),
                    Math.max(lh_domain.getLowerBound().bitLength(),
                            lh_domain.getUpperBound().bitLength()));

            int rh_bitlength = Math.min(variables[2].nofBits(),
                    Math.max(rh_domain.getLowerBound().bitLength(),
                            rh_domain.getUpperBound().bitLength()));

            // A sum of two values needs at most one bit more than the larger, so a result wider
            // than both sizes cannot wrap. Example: operands up to 100 (7 bits) into an 8-bit
            // result.
            boolean strongSum = variables[0].getModel().isFastConvergence()
                    || result_bitlength > Math.max(lh_bitlength, rh_bitlength);

            if (!strongSum) {
                // Limit the output domain to the max number of bits.
                BigInteger limit = BigInteger.ONE.shiftLeft(Math.max(lh_bitlength, rh_bitlength) + 1);
                // Otherwise the result is first kept within plus or minus 2^(larger size + 1).
                result_domain = result_domain.intersect(limit.negate(), limit);
                if (result_domain.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(result_domain, context);

                // Check whether the sum can wrap around the output bit width
                BigInteger sumLower = lh_domain.getLowerBound().add(rh_domain.getLowerBound());
                BigInteger sumUpper = lh_domain.getUpperBound().add(rh_domain.getUpperBound());
                // bitDomain is IntDomain's range for the result's sign and width, and clampDomain
                // the unwrapped sum range; three tests below can still mark the sum as
                // non-wrapping.
                IntDomain bitDomain = new IntDomain(variables[0].isSigned(), result_bitlength);
                IntDomain clampDomain = new IntDomain(sumLower, sumUpper);
                BigInteger bitUpper = bitDomain.getUpperBound();
                boolean coversUpper = clampDomain.contains(bitUpper);
                // Upper side: if the sum range reaches the width's top value and the result holds
                // nothing in [0, remainder of the top sum by that value], the sum is treated as
                // non-wrapping.
                if (bitUpper.signum() != 0) {
                    BigInteger remain = sumUpper.remainder(bitUpper);
                    if (coversUpper && remain.signum() != 0
                            && result_domain.intersect(BigInteger.ZERO, remain).isEmpty()) {
                        strongSum = true;
                    }
                }
                BigInteger bitLower = bitDomain.getLowerBound();
                boolean coversLower = clampDomain.contains(bitLower);
                // Lower side, mirrored with the width's bottom value and the range [remainder, 0].
                if (bitLower.signum() != 0) {
                    BigInteger remain = sumLower.remainder(bitLower);
                    if (coversLower && remain.signum() != 0
                            && result_domain.intersect(remain, BigInteger.ZERO).isEmpty()) {
                        strongSum = true;
                    }
                }
                // A sum range lying strictly inside the width's range, touching neither end, is
                // also treated as non-wrapping.
                if (!coversLower && !coversUpper && bitDomain.contains(sumLower)) {
                    strongSum = true;
                }
            }

            if (strongSum) {
                // Non-wrapping: interval addition bounds the sum, then each operand is bounded by
                // the result minus the other; right uses the already narrowed left. Example: left
                // [1,5] and right [2,3] bound the sum to [3,8].
                IntDomain new_result = result_domain.intersect(lh_domain.getLowerBound().add(rh_domain.getLowerBound()),
                        lh_domain.getUpperBound().add(rh_domain.getUpperBound()));
                if (new_result.isEmpty()) {
                    return false;
                }
                variables[0].updateDomain(new_result, context);
                IntDomain left = lh_domain.intersect(new_result.getLowerBound().subtract(rh_domain.getUpperBound()),
                        new_result.getUpperBound().subtract(rh_domain.getLowerBound()));
                if (left.isEmpty()) {
                    return false;
                }
                variables[1].updateDomain(left, context);
                IntDomain right = rh_domain.intersect(new_result.getLowerBound().subtract(left.getUpperBound()),
                        new_result.getUpperBound().subtract(left.getLowerBound()));
                if (right.isEmpty()) {
                    return false;
                }
                variables[2].updateDomain(right, context);
                return true;
            }

            // When the sum may wrap, only the result's upper bound and the operands' lower bounds
            // are tightened; the result's lower bound is kept as it is.
            IntDomain new_upper = result_domain.intersect(result_domain.getLowerBound(),
                    lh_domain.getUpperBound().add(rh_domain.getUpperBound()));
            if (new_upper.isEmpty()) {
                return false;
            }
            variables[0].updateDomain(new_upper, context);
            IntDomain left = lh_domain.intersect(new_upper.getLowerBound().subtract(rh_domain.getUpperBound()),
                    lh_domain.getUpperBound());
            if (left.isEmpty()) {
                return false;
            }
            variables[1].updateDomain(left, context);
            IntDomain right = rh_domain.intersect(new_upper.getLowerBound().subtract(left.getUpperBound()),
                    rh_domain.getUpperBound());
            if (right.isEmpty()) {
                return false;
            }
            variables[2].updateDomain(right, context);
            return true;
        }
    }

    /**
     * Propagate {@code abs_result == ABS(input_abs)}.
     *
     * <p>When the input value is instantiated, its absolute value is
     * propagated to the output.</p>
     *
     * <p>When the output is instantiated, the input is limited to the output
     * value and its negation.</p>
     *
     * <p>If neither is instantiated, the output is bounded by the absolute
     * bounds of the input, and the input by the output bounds on both
     * sides of zero.</p>
     */
    public static class AbsPropagator implements Satisfiable {

        /**
         * current search context.
         */
        private SearchStateTracker context;

        /**
         * Variables in the constraint.
         */
        private Variable[] variables;

        /**
         * Constructs the propagator from current context and variables.
         *
         * @param context the current search context.
         * @param result_abs the absolute value.
         * @param source : The input value
         */
        public AbsPropagator(SearchStateTracker context, Variable result_abs, Variable source) {
            this.context = context;
            variables = new Variable[2];
            variables[0] = result_abs;
            variables[1] = source;
        }

        /**
         * See {@inheritDoc}
         */
        @Override
        public boolean isSatisfied() {
            IntDomain result_domain = (IntDomain) variables[0].getDomain();
            IntDomain source_domain = (IntDomain) variables[1].getDomain();
            if (variables[1].isInstantiated()) {
                // Input value is instantiated. The only thing we can do is checking
                // that absolute value complies.
                BigInteger absolute_value = source_domain.value().abs();
                if (!result_domain.contains(absolute_value)) {
                    return false;
                } else {
                    // The result is written only if it is still open.
                    if (!variables[0].isInstantiated()) {
                        variables[0].updateDomain(new IntDomain(absolute_value), context);
                    }
                }
            } else if (variables[0].isInstantiated()) {
                // The original domain is not instantiated but the absolute value is
                BigInteger absolute_value = result_domain.value();
                // A negative absolute value is impossible.
                if (absolute_value.compareTo(BigInteger.ZERO) < 0) {
                    return false;
                }

                if (absolute_value.equals(BigInteger.ZERO)) {
                    // In this case the source domain has to be zero
                    if (!source_domain.contains(absolute_value)) {
                        return false;
                    } else if (!variables[1].isInstantiated()) {
                        variables[1].updateDomain(new IntDomain(absolute_value), context);
                    }
                } else {
                    // If source domain is containing the absolute value and its negative correspondent
                    BigInteger neg_abs_value = absolute_value.negate();

                    // Both signs possible: a source of more than two values is cut to {-v, v} by
                    // taking [-v, v] and removing its interior. Example: v 3 keeps -3 and 3.
                    if (source_domain.contains(absolute_value) && source_domain.contains(neg_abs_value)) {
                        if (source_domain.size().compareTo(IntDomain.TWO) > 0) {
                            IntDomain new_domain = new IntDomain(neg_abs_value, absolute_value.abs());
                            new_domain = new_domain.remove(neg_abs_value.add(BigInteger.ONE), absolute_value.abs().subtract(BigInteger.ONE));
                            variables[1].updateDomain(new_domain, context);
                        }
                    } else if (source_domain.contains(absolute_value)) {
                        if (!variables[1].isInstantiated()) {
                            variables[1].updateDomain(new IntDomain(absolute_value), context);
                        }
                    } else if (source_domain.contains(neg_abs_value)) {
                        if (!variables[1].isInstantiated()) {
                            variables[1].updateDomain(new IntDomain(neg_abs_value), context);
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                // Both domains are not instantiated. Lets filter some stuff out.
                BigInteger lower, upper;
                // Example: source [-7,4] is mixed and gives result bounds [0,7]; source [-6,-2]
                // gives [2,6].
                if (source_domain.getLowerBound().compareTo(BigInteger.ZERO) >= 0) {
                    // All domain is positive.
                    lower = source_domain.getLowerBound();
                    upper = source_domain.getUpperBound();
                } else if (source_domain.getUpperBound().compareTo(BigInteger.ZERO) <= 0) {
                    // All domain is negative.
                    lower = source_domain.getUpperBound().negate();
                    upper = source_domain.getLowerBound().negate();
                } else {
                    // Mixed domain.
                    lower = BigInteger.ZERO;
                    // -a, a
                    BigInteger neg = source_domain.getLowerBound().negate();
                    upper = neg.max(source_domain.getUpperBound());
                }
                IntDomain new_abs_domain = result_domain.intersect(lower, upper);

                if (new_abs_domain.isEmpty()) {
                    return false;
                }

                variables[0].updateDomain(new_abs_domain, context);
                lower = new_abs_domain.getLowerBound();
                upper = new_abs_domain.getUpperBound();
                // The source lies within [-upper, upper] of the narrowed result and, for a
                // positive lower bound, outside the open interval between -lower and lower.
                // Example: result [2,5] leaves the source [-5,-2] and [2,5].
                IntDomain new_orig_domain = source_domain.intersect(upper.negate(), upper);

                if (new_orig_domain.isEmpty()) {
                    return false;
                }

                if (lower.compareTo(BigInteger.ZERO) > 0) {
                    new_orig_domain = new_orig_domain.remove(lower.negate().add(BigInteger.ONE), lower.subtract(BigInteger.ONE));
                }
                variables[1].updateDomain(new_orig_domain, context);
            }
            return true;
        }
    }
}
