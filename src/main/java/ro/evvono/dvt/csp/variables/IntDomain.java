/*
 * Keeps a set of arbitrarily large integers as a list of closed intervals (IntSubDomain), sorted
 * by lower bound, together with a cached lower bound, upper bound and value count. Membership,
 * successor and splitting all find an interval by binary search over that sorted list. The set
 * operations remove, intersect and merge hand back either this instance unchanged or a new
 * instance built interval by interval. append, addSubdomain and setSize change the instance in
 * place. Whenever the interval list changes, the cached bounds must be refreshed through
 * updateBounds, and each method adjusts the cached count itself.
 */
package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Integer domain represented as a sorted list of sub domains
 * 
 */
public class IntDomain implements IDomain {
	/**
	 * Integers are internally represented with 4K bits.
	 */
	public static final int INTEGER_NOF_BITS = 4096;
	/**
	 * Once an interval list reaches 2^14 = 16384 entries, random picks return only an interval
	 * endpoint instead of an arbitrary value inside the interval.
	 */
	public static final int MAX_NOF_SUBDOMAINS = 1 << 14;
	/**
	 * 2^4096 - 1, the largest value of UNBOUNDED_DOMAIN.
	 */
	public static final BigInteger MAX_DOMAIN_VALUE = BigInteger.ONE
			.shiftLeft(INTEGER_NOF_BITS).subtract(BigInteger.ONE);
	/**
	 * -(2^4096), so the unbounded range matches a 4097-bit two's complement range.
	 */
	public static final BigInteger MIN_DOMAIN_VALUE = MAX_DOMAIN_VALUE.add(
			BigInteger.ONE).negate();
	/**
	 * (2^4096 - 1) - (-(2^4096)) + 1 = 2^4097, which is the number of values between
	 * MIN_DOMAIN_VALUE and MAX_DOMAIN_VALUE inclusive.
	 */
	public static final BigInteger MAX_VALUE = MAX_DOMAIN_VALUE.subtract(
			MIN_DOMAIN_VALUE).add(BigInteger.ONE);
	/**
	 * -(2^4097 - 1), the negation of MAX_VALUE minus one.
	 */
	public static final BigInteger MIN_VALUE = MAX_VALUE
			.subtract(BigInteger.ONE).negate();
	public static final BigInteger NEG_ONE = BigInteger.ONE.negate();
	public static final BigInteger TWO = BigInteger.valueOf(2);
	/**
	 * Cardinality threshold used by isDiscreteAllowed.
	 */
	public static final BigInteger VALUE_32 = BigInteger.valueOf(32);
	/**
	 * randomCandidate compares size() and the interval count against this value.
	 */
	public static final BigInteger VALUE_512 = BigInteger.valueOf(512);

	/**
	 * 2^26 = 67108864.
	 */
	public static final BigInteger MAX_SHIFT_DOMAIN_VALUE = BigInteger.ONE
			.shiftLeft(26);

	/**
	 * Shared empty result returned by intersect and getBinsDomain when no value remains; its
	 * isEmpty override always reports true whatever its fields hold.
	 */
	public static final IntDomain NULL_DOMAIN = new IntDomain() {

		@Override
		public boolean isEmpty() {
			return true;
		}
	};

	/**
	 * Spans MIN_DOMAIN_VALUE..MAX_DOMAIN_VALUE, so its cardinality is MAX_VALUE = 2^4097.
	 */
	public static final IntDomain UNBOUNDED_DOMAIN = new IntDomain(
			MIN_DOMAIN_VALUE, MAX_DOMAIN_VALUE);

	/**
	 * Intervals ordered by lower bound and not overlapping; searchIndex, updateBounds and the
	 * iterator all depend on that order. addSubdomain appends without sorting, so callers must add
	 * in ascending order or call subDomainsSort afterwards.
	 */
	protected List<IntSubDomain> subDomains;
	/**
	 * Cached copies of the first interval's lower bound and the last interval's upper bound; they
	 * are null for a domain built empty.
	 */
	protected BigInteger lowerBound;
	protected BigInteger upperBound;
	/**
	 * Count of all values across the intervals, kept up to date by each operation rather than
	 * recomputed from the list.
	 */
	protected BigInteger cardinality;
	/**
	 * Set on results of the discrete methods; equals and hashCode both take it into account.
	 */
	protected boolean discrete;

	/**
	 * Empty domain with zero cardinality and null bounds; newDomain uses it as the starting point
	 * when building results.
	 */
	public IntDomain() {
		super();
		cardinality = BigInteger.ZERO;
		subDomains = new ArrayList<IntSubDomain>();
	}

	/**
	 * Full range of an nofBits-wide integer: signed with 8 bits gives -128..127 (cardinality 256),
	 * unsigned with 8 bits gives 0..255.
	 */
	public IntDomain(boolean signed, int nofBits) {
		super();
		subDomains = new ArrayList<IntSubDomain>();
		upperBound = BigInteger.ONE.shiftLeft(signed ? nofBits - 1 : nofBits)
				.subtract(BigInteger.ONE);
		lowerBound = signed ? upperBound.add(BigInteger.ONE).negate()
				: BigInteger.ZERO;
		subDomains = new ArrayList<IntSubDomain>();
		subDomains.add(new IntSubDomain(lowerBound, upperBound));
		cardinality = upperBound.subtract(lowerBound).add(BigInteger.ONE);
	}

	/**
	 * The intervals are copied one by one, so later in-place edits to either domain's intervals do
	 * not reach the other.
	 */
	public IntDomain(IntDomain other) {
		super();
		this.cardinality = other.cardinality;
		this.subDomains = new ArrayList<IntSubDomain>(other.subDomains.size());
		for (IntSubDomain subDomain : other.subDomains) {
			this.subDomains.add(subDomain.copy());
		}
		this.lowerBound = other.lowerBound;
		this.upperBound = other.upperBound;
		this.discrete = other.discrete;
	}

	public IntDomain(BigInteger fixedValue) {
		super();
		cardinality = BigInteger.ONE;
		subDomains = new ArrayList<IntSubDomain>(1);
		subDomains.add(new IntSubDomain(fixedValue, fixedValue));
		lowerBound = fixedValue;
		upperBound = fixedValue;
	}

	/**
	 * When lowerBound > upperBound the domain stays empty, with null bounds and zero cardinality.
	 */
	public IntDomain(BigInteger lowerBound, BigInteger upperBound) {
		super();
		cardinality = BigInteger.ZERO;
		subDomains = new ArrayList<IntSubDomain>();
		if (lowerBound.compareTo(upperBound) <= 0) {
			subDomains.add(new IntSubDomain(lowerBound, upperBound));
			cardinality = upperBound.subtract(lowerBound).add(BigInteger.ONE);
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
	}

	/**
	 * Each element becomes a one-value interval in array order. Cardinality is the array length,
	 * so the input must already be sorted and free of duplicates; updateBounds then takes the
	 * first and last elements.
	 */
	public IntDomain(BigInteger[] values) {
		super();
		cardinality = BigInteger.valueOf(values.length);
		subDomains = new ArrayList<IntSubDomain>(values.length);
		for (BigInteger value : values) {
			subDomains.add(new IntSubDomain(value, value));
		}
		updateBounds();
	}

	@Override
	public BigInteger size() {
		return cardinality;
	}

	/**
	 * Overwrites the cached count without checking it against the intervals.
	 */
	public void setSize(BigInteger size) {
		cardinality = size;
	}

	/**
	 * On an empty list it returns early and leaves the previously cached bounds in place.
	 */
	public void updateBounds() {
		if (isEmpty()) {
			return;
		}
		lowerBound = subDomains.get(0).lowerBound;
		upperBound = subDomains.get(subDomains.size() - 1).upperBound;
	}

	/**
	 * @return true if there are fewer than 32 sub domains and the cardinality
	 *         of the set is greater than 32 entries
	 */
	public boolean isDiscreteAllowed() {
		// For example, 3 intervals covering 100 values gives true, while 40 intervals, or 3
		// intervals covering only 20 values, gives false.
		if (subDomains.size() < 32 && cardinality.compareTo(VALUE_32) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Hashes the same fields that equals compares, so equal domains hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (discrete ? 1231 : 1237);
		result = prime * result
				+ ((lowerBound == null) ? 0 : lowerBound.hashCode());
		result = prime * result
				+ ((cardinality == null) ? 0 : cardinality.hashCode());
		result = prime * result
				+ ((subDomains == null) ? 0 : subDomains.hashCode());
		result = prime * result
				+ ((upperBound == null) ? 0 : upperBound.hashCode());
		return result;
	}

	/**
	 * Compares interval lists element by element, so the same values split differently are
	 * unequal: [1..3] differs from [1, 2..3]. The discrete flag must also match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IntDomain other = (IntDomain) obj;
		if (discrete != other.discrete)
			return false;
		if (lowerBound == null && other.lowerBound != null) {
			return false;
		} else if (lowerBound != null && !lowerBound.equals(other.lowerBound))
			return false;
		if (upperBound == null && other.upperBound != null) {
			return false;
		} else if (upperBound != null && !upperBound.equals(other.upperBound))
			return false;
		if (cardinality == null && other.cardinality != null) {
			return false;
		} else if (cardinality != null && !cardinality.equals(other.cardinality))
			return false;
		if (subDomains == null && other.subDomains != null) {
			return false;
		} else if (subDomains != null && !subDomains.equals(other.subDomains))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The default provider prints decimal numbers, for example "[1..3, 7]".
		return toString(new DomainValueNameProvider());
	}

	public String toString(DomainValueNameProvider nameProvider) {
		StringBuilder builder = new StringBuilder("[");
		boolean isFirst = true;
		for (IntSubDomain subDomain : subDomains) {
			if (!isFirst) {
				builder.append(", ");
			}
			builder.append(subDomain.toString(nameProvider));
			isFirst = false;
		}
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Builds through newDomain so that a subclass overriding newDomain receives a copy of its own
	 * type; only the fields declared here are copied.
	 */
	@Override
	public IntDomain copy() {
		IntDomain result = newDomain();
		result.cardinality = cardinality;
		result.lowerBound = lowerBound;
		result.upperBound = upperBound;
		result.discrete = discrete;
		for (IntSubDomain subDomain : subDomains) {
			result.subDomains.add(subDomain.copy());
		}
		return result;
	}

	@Override
	public IntDomain newDomain() {
		return new IntDomain();
	}

	@Override
	public IntDomain newDomain(BigInteger lowerBound, BigInteger upperBound) {
		return new IntDomain(lowerBound, upperBound);
	}

	/**
	 * Defined only for a single-value domain, where the lower bound is the value.
	 */
	@Override
	public BigInteger value() {
		if (!cardinality.equals(BigInteger.ONE)) {
			throw new UnsupportedOperationException();
		}
		return lowerBound;
	}

	@Override
	public BigInteger getLowerBound() {
		if (isEmpty()) {
			throw new UnsupportedOperationException();
		}
		return lowerBound;
	}

	@Override
	public BigInteger getUpperBound() {
		if (isEmpty()) {
			throw new UnsupportedOperationException();
		}
		return upperBound;
	}

	/**
	 * Binary search of the sub domain that contains the given value.
	 * 
	 * @param value
	 * @return the index of the sub domain, or -1 if the value is not contained
	 */
	public int indexOf(BigInteger value) {
		return searchIndex(0, value);
	}

	/**
	 * Rejects values outside the cached bounds before searching. A negative start index is clamped
	 * to 0. Example with intervals [1..3],[7..9] and value 8: mid=0, 8 > 3 so low=1; mid=1, 8 lies
	 * in 7..9, so the result is 1. Value 5 falls in the gap between the intervals and yields -1.
	 */
	private int searchIndex(int subDomainIndex, BigInteger value) {
		if (isEmpty()) {
			return -1;
		} else if (value.compareTo(lowerBound) < 0
				|| upperBound.compareTo(value) < 0) {
			return -1;
		}
		int low = Math.max(0, subDomainIndex);
		int high = subDomains.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			IntSubDomain midVal = subDomains.get(mid);
			if (value.compareTo(midVal.lowerBound) < 0) {
				high = mid - 1;
			} else if (value.compareTo(midVal.upperBound) <= 0) {
				return mid;
			} else {
				low = mid + 1;
			}
		}
		return -1; // key not found
	}

	@Override
	public boolean contains(BigInteger value) {
		return containsValue(value);
	}

	/**
	 * Scans in order and stops at the first interval starting above the candidate's upper bound.
	 * It is true only when one interval covers the whole candidate, so [1..5] against
	 * [1..3],[4..5] is false.
	 */
	public boolean internalContains(IntSubDomain subDomain) {
		for (IntSubDomain d : subDomains) {
			if (d.lowerBound.compareTo(subDomain.upperBound) > 0) {
				break; // not found
			}
			if (d.lowerBound.compareTo(subDomain.lowerBound) <= 0
					&& d.upperBound.compareTo(subDomain.upperBound) >= 0) {
				return true;
			}
		}
		return false;
	}

	private boolean containsValue(BigInteger value) {
		if (indexOf(value) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * SUBDOMAIN_FIRST on at most 512 values picks uniformly. RANDOM with an interval count
	 * divisible by 4 or above 512 picks per interval. LOWER_BOUND and UPPER_BOUND return a bound.
	 * The remaining SUBDOMAIN_FIRST cases pick per interval, and every other case picks uniformly.
	 */
	@Override
	public BigInteger randomCandidate(SearchStrategy queryHint, Random random) {
		if (isEmpty()) {
			throw new UnsupportedOperationException();
		}
		if (queryHint == SearchStrategy.SUBDOMAIN_FIRST
				&& IntDomain.VALUE_512.compareTo(size()) >= 0) {
			return pickRandomValue(random);
		}
		if (queryHint == SearchStrategy.RANDOM
				&& (subDomains.size() % 4 == 0 || subDomains.size() > 512)) {
			return randomWideSubDomain(random);
		}
		switch (queryHint) {
		case LOWER_BOUND:
			return getLowerBound();
		case UPPER_BOUND:
			return getUpperBound();
		case SUBDOMAIN_FIRST:
			return randomWideSubDomain(random);
		default:
		}
		return pickRandomValue(random);
	}

	/**
	 * Pick a random value from the whole domain
	 */
	private BigInteger pickRandomValue(Random random) {
		// Draws an offset in [0, size) and walks the intervals, subtracting each size until the
		// offset fits. With [1..3],[7..9] and offset 4: 4 >= 3 leaves 1, and 1 < 3 returns 7 + 1 =
		// 8. The final throw is reached only when the cached count exceeds the interval sizes.
		if (isEmpty()) {
			throw new UnsupportedOperationException();
		}
		BigInteger size = size();
		if (BigInteger.ONE.equals(size)) {
			return lowerBound;
		}
		BigInteger randomValue = nextInt(random, size);
		for (IntSubDomain subDomain : subDomains) {
			BigInteger subSize = subDomain.size();
			if (randomValue.compareTo(subSize) < 0) {
				// With a very large interval list, the parity of the remaining offset picks an
				// endpoint: odd gives the lower bound, even the upper.
				if (subDomains.size() >= MAX_NOF_SUBDOMAINS) {
					return randomValue.testBit(0) ? subDomain.lowerBound
							: subDomain.upperBound;
				}
				return subDomain.lowerBound.add(randomValue);
			}
			randomValue = randomValue.subtract(subSize);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * Between 2 and 383 intervals, intervals holding more than one value are preferred. If there
	 * are none, or the count is outside that range, any interval may be picked.
	 */
	private BigInteger randomWideSubDomain(Random random) {
		int nofSubDomains = subDomains.size();
		if (nofSubDomains > 1 && nofSubDomains < 384) {
			List<IntSubDomain> lst = new ArrayList<IntDomain.IntSubDomain>(
					nofSubDomains);
			for (IntSubDomain subDomain : subDomains) {
				if (BigInteger.ONE.compareTo(subDomain.size()) < 0) {
					lst.add(subDomain);
				}
			}
			if (!lst.isEmpty()) {
				return randomFromList(random, lst);
			}
		}
		return randomFromList(random, subDomains);
	}

	/**
	 * Picks an interval uniformly, then a value inside it. For a list of MAX_NOF_SUBDOMAINS or
	 * more entries it returns an endpoint instead, the lower one for an odd index. The parameter
	 * shadows the field, so the size check refers to the list passed in.
	 */
	private BigInteger randomFromList(Random random,
			List<IntSubDomain> subDomains) {
		int indexOfSubDomain = random.nextInt(subDomains.size());
		IntSubDomain subDomain = subDomains.get(indexOfSubDomain);
		if (subDomain.upperBound.equals(subDomain.lowerBound)) {
			return subDomain.lowerBound;
		}
		if (subDomains.size() >= MAX_NOF_SUBDOMAINS) {
			boolean choiceBoolean = (indexOfSubDomain & 0x01) == 1;
			return choiceBoolean ? subDomain.lowerBound : subDomain.upperBound;
		}
		BigInteger subSize = subDomain.size();
		return subDomain.lowerBound.add(nextInt(random, subSize));
	}

	/**
	 * @param rndm
	 * @param bi
	 * @return random int as BigInteger selected between [0, bi-1]
	 */
	public static BigInteger nextInt(Random rndm, BigInteger bi) {
		// Draws bitLength + 6 random bits and reduces them modulo bi; the extra bits keep the
		// modulo bias small. For bi = 10 (4 bits) a value in 0..1023 is reduced mod 10.
		// BigInteger.mod throws ArithmeticException when bi is not positive.
		return new BigInteger(bi.bitLength() + 6, rndm).mod(bi);
	}

	/**
	 * Edits this instance in place; removeValueCopy calls it only on a fresh copy. A one-value
	 * interval is dropped, an endpoint shrinks its interval, and an interior value splits the
	 * interval: erasing 3 from [1..5] gives [1..2],[4..5].
	 */
	private void eraseValue(BigInteger value) {
		int indexOfSubDomain = indexOf(value);
		if (indexOfSubDomain < 0) {
			return;
		}
		IntSubDomain subDomain = subDomains.get(indexOfSubDomain);
		BigInteger lowerBound = subDomain.lowerBound;
		BigInteger upperBound = subDomain.upperBound;
		if (lowerBound.equals(upperBound)) {
			subDomains.remove(indexOfSubDomain);
		} else if (value.equals(lowerBound)) {
			// shorten the list by 1 element
			subDomain.lowerBound = lowerBound.add(BigInteger.ONE);
		} else if (value.equals(upperBound)) {
			// shorten the list by 1 element
			subDomain.upperBound = upperBound.subtract(BigInteger.ONE);
		} else {
			// added 1 element to the list
			subDomain.lowerBound = value.add(BigInteger.ONE);
			// The left part is inserted before the shortened interval so that the order stays
			// ascending.
			subDomains.add(indexOfSubDomain, new IntSubDomain(lowerBound, value
					.subtract(BigInteger.ONE)));
		}
		cardinality = cardinality.subtract(BigInteger.ONE);
		updateBounds();
	}

	/**
	 * Returns this when the value is absent, otherwise a modified copy.
	 */
	@Override
	public IntDomain remove(BigInteger value) {
		return removeValueCopy(value);
	}

	/**
	 * An IntDomain argument is subtracted one interval at a time, each step producing a new
	 * domain. Any other domain has its whole bound range removed.
	 */
	@Override
	public IntDomain remove(IDomain domain) {
		if (isEmpty()) {
			return this;
		}
		if (domain.isEmpty()) {
			return this;
		}
		if (domain instanceof IntDomain) {
			IntDomain copy = this;
			for (IntSubDomain subDomain : ((IntDomain) domain)
					.getSubDomains()) {
				copy = copy.remove(subDomain.getLowerBound(), subDomain
						.getUpperBound());
			}
			return copy;
		}
		return remove(domain.getLowerBound(), domain.getUpperBound());
	}

	private IntDomain removeValueCopy(BigInteger value) {
		if (!containsValue(value)) {
			return this;
		}
		IntDomain copy = copy();
		copy.eraseValue(value);
		return copy;
	}

	@Override
	public IntDomain remove(BigInteger lowerBound, BigInteger upperBound) {
		return internalRemove(lowerBound, upperBound);
	}

	/**
	 * Returns this for an inverted range or one disjoint from the bounds, and hands a single value
	 * to removeValueCopy. Otherwise each interval is clipped against the range, keeping its left
	 * and right leftovers. [1..10] minus 4..6 gives [1..3],[7..10] with cardinality 3 + 4 = 7.
	 */
	public IntDomain internalRemove(BigInteger lowerBound, BigInteger upperBound) {
		if (isEmpty()) {
			return this;
		}
		if (lowerBound.compareTo(upperBound) > 0
				|| upperBound.compareTo(this.lowerBound) < 0
				|| this.upperBound.compareTo(lowerBound) < 0) {
			return this;
		}
		if (lowerBound.equals(upperBound))
			return removeValueCopy(lowerBound);

		IntDomain result = newDomain();
		result.cardinality = BigInteger.ZERO;

		for (int i = 0; i < subDomains.size(); i++) {
			IntSubDomain currentSubDomain = subDomains.get(i);
			BigInteger newLowerBound = lowerBound
					.max(currentSubDomain.lowerBound);
			BigInteger newUpperBound = upperBound
					.min(currentSubDomain.upperBound);
			// An overlap exists: only the parts of the current interval outside the removed range
			// survive.
			if (newLowerBound.compareTo(newUpperBound) <= 0) {
				// These values need to be removed; keep only the parts outside
				IntSubDomain currentCopy;
				if (currentSubDomain.lowerBound.compareTo(newLowerBound) < 0) {
					currentCopy = new IntSubDomain(currentSubDomain.lowerBound,
							newLowerBound.subtract(BigInteger.ONE));
					result.subDomains.add(currentCopy);
					result.cardinality = result.cardinality
							.add(currentCopy.size());
				}
				if (newUpperBound.compareTo(currentSubDomain.upperBound) < 0) {
					currentCopy = new IntSubDomain(
							newUpperBound.add(BigInteger.ONE),
							currentSubDomain.upperBound);
					result.subDomains.add(currentCopy);
					result.cardinality = result.cardinality
							.add(currentCopy.size());
				}
			} else {
				// Keep all the values.
				IntSubDomain fullCopy = new IntSubDomain(
						currentSubDomain.lowerBound,
						currentSubDomain.upperBound);
				result.subDomains.add(fullCopy);
				result.cardinality = result.cardinality.add(fullCopy.size());
			}
		}

		result.updateBounds();
		return result;
	}

	/**
	 * Returns NULL_DOMAIN for a non-IntDomain argument. When either side holds a single value,
	 * that side itself is returned, not a copy. Otherwise both sorted interval lists are walked
	 * with a nested loop, and every overlap becomes an interval of the result.
	 */
	@Override
	public IDomain intersect(IDomain other) {
		if (!(other instanceof IntDomain)) {
			return NULL_DOMAIN;
		}
		if (other.isEmpty()) {
			return NULL_DOMAIN;
		}
		if (BigInteger.ONE.equals(size())) {
			if (other.contains(value())) {
				return this;
			}
			return NULL_DOMAIN;
		}
		if (BigInteger.ONE.equals(other.size())) {
			if (contains(other.value())) {
				return other;
			}
			return NULL_DOMAIN;
		}
		IntDomain result = newDomain();
		for (IntSubDomain subDomain : subDomains) {
			for (IntSubDomain otherSubDomain : ((IntDomain) other).subDomains) {
				// Stop once the other sub domains lie above the current one;
				// skip the ones that lie fully below it.
				if (subDomain.upperBound.compareTo(otherSubDomain.lowerBound) < 0) {
					break;
				} else if (subDomain.lowerBound
						.compareTo(otherSubDomain.upperBound) > 0) {
					continue;
				} else {
					BigInteger lowerCommon = subDomain.lowerBound
							.max(otherSubDomain.lowerBound);
					BigInteger upperCommon = subDomain.upperBound
							.min(otherSubDomain.upperBound);
					IntSubDomain commonSubDomain = new IntSubDomain(
							lowerCommon, upperCommon);
					result.subDomains.add(commonSubDomain);
					result.cardinality = result.cardinality.add(commonSubDomain
							.size());
					// Once the current interval ends at or before the other one ends, later other
					// intervals cannot overlap it. Example: [1..5] against [3..4],[5..8] gives
					// [3..4],[5..5]; the result's adjacent intervals are not joined.
					if (subDomain.upperBound
							.compareTo(otherSubDomain.upperBound) <= 0) {
						break;
					} else if (subDomain.upperBound
							.compareTo(otherSubDomain.upperBound) >= 0) {
						continue;
					}

				}
			}
		}

		// Casts the result to BitDomain, which relies on newDomain returning a BitDomain when this
		// is one.
		if (this instanceof BitDomain && other instanceof BitDomain)
			((BitDomain) result).intersectWith((BitDomain) other);

		// Bounds are refreshed before the emptiness check so that a non-empty result carries
		// correct bounds.
		result.updateBounds();
		if (result.isEmpty()) {
			return NULL_DOMAIN;
		}
		return result;
	}

	/**
	 * Trims the values below lowerBound and above upperBound with two removals. [1..10] with 3..20
	 * gives [3..10]. When this already lies inside the range, it is returned unchanged.
	 */
	@Override
	public IntDomain intersect(BigInteger lowerBound, BigInteger upperBound) {
		if (isEmpty() || upperBound.compareTo(this.lowerBound) < 0
				|| lowerBound.compareTo(this.upperBound) > 0) {
			return NULL_DOMAIN;
		}
		IntDomain result = this;
		if (result.lowerBound.compareTo(lowerBound) < 0) {
			result = result.internalRemove(result.lowerBound, lowerBound
					.subtract(BigInteger.ONE));
		}
		if (!result.isEmpty() && upperBound.compareTo(result.upperBound) < 0) {
			result = result.internalRemove(upperBound.add(BigInteger.ONE),
					result.upperBound);
		}
		return result;
	}

	/**
	 * Splits the interval that holds value so that value stands as its own interval. [1..10] at 4
	 * gives [1..3],[4],[5..10]; with singleLower it gives [1..4],[5..10]; at 1 it gives
	 * [1],[2..10]. The set of values is unchanged, so cardinality and bounds are kept. A domain of
	 * at most 2 values, an absent value, or a one-value interval returns this.
	 */
	public IntDomain discrete(BigInteger value, boolean singleLower) {
		if (cardinality.compareTo(TWO) <= 0) {
			return this;
		}
		int indexOfSubDomain = indexOf(value);
		if (indexOfSubDomain < 0) {
			return this;
		}
		IntSubDomain subDomain = subDomains.get(indexOfSubDomain);
		BigInteger lowerBound = subDomain.lowerBound;
		BigInteger upperBound = subDomain.upperBound;
		if (lowerBound.equals(upperBound)) {
			return this;
		}
		IntDomain result = copy();
		result.cardinality = cardinality;
		result.lowerBound = this.lowerBound;
		result.upperBound = this.upperBound;
		result.discrete = true;
		subDomain = result.subDomains.get(indexOfSubDomain);
		if (value.equals(lowerBound)) {
			subDomain.lowerBound = lowerBound.add(BigInteger.ONE);
			result.subDomains.add(indexOfSubDomain, new IntSubDomain(value,
					value));
		} else if (value.equals(upperBound)) {
			subDomain.upperBound = upperBound.subtract(BigInteger.ONE);
			result.subDomains.add(indexOfSubDomain + 1, new IntSubDomain(value,
					value));
		} else {
			subDomain.lowerBound = value.add(BigInteger.ONE);
			if (singleLower) {
				result.subDomains.add(indexOfSubDomain, new IntSubDomain(
						lowerBound, value));
			} else {
				result.subDomains.add(indexOfSubDomain, new IntSubDomain(value,
						value));
				result.subDomains.add(indexOfSubDomain, new IntSubDomain(
						lowerBound, value.subtract(BigInteger.ONE)));
			}
		}
		return result;
	}

	/**
	 * Splits this domain's intervals so that each lower bound of other starts an interval and each
	 * upper bound ends one. [1..100] against [10..20]: the first pass gives [1..9],[10..100], the
	 * second gives [1..9],[10..20],[21..100]. other is cast to IntDomain.
	 */
	public IntDomain discrete(IDomain other) {
		if (!isDiscreteAllowed() || cardinality.compareTo(TWO) <= 0
				|| equals(other)) {
			return this;
		}
		IntDomain result = copy();
		int searchStartIndex = -1;
		for (IntSubDomain subDomain : ((IntDomain) other).subDomains) {
			BigInteger value = subDomain.lowerBound;
			// Starting index -1 is clamped to 0, so every search covers the whole list.
			int index = result.searchIndex(searchStartIndex, value);
			if (index < 0) {
				continue;
			}
			subDomain = result.subDomains.get(index);
			BigInteger lowerBound = subDomain.lowerBound;
			BigInteger upperBound = subDomain.upperBound;
			if (lowerBound.equals(upperBound)) {
				continue;
			}
			// The value already starts an interval, so there is nothing to split.
			if (value.equals(lowerBound)) {
				continue;
			}
			// The value is the last of a multi-value interval, so it is peeled off as a one-value
			// interval after the shortened one.
			if (value.equals(upperBound)) {
				subDomain.upperBound = upperBound.subtract(BigInteger.ONE);
				result.subDomains.add(index + 1, new IntSubDomain(
						upperBound, upperBound));
				continue;
			}
			subDomain.lowerBound = value;
			result.subDomains.add(index, new IntSubDomain(
					lowerBound, value.subtract(BigInteger.ONE)));
			continue;
		}
		searchStartIndex = -1;
		for (IntSubDomain subDomain : ((IntDomain) other).subDomains) {
			BigInteger value = subDomain.upperBound;
			int index = result.searchIndex(searchStartIndex, value);
			if (index < 0) {
				continue;
			}
			subDomain = result.subDomains.get(index);
			BigInteger lowerBound = subDomain.lowerBound;
			BigInteger upperBound = subDomain.upperBound;
			if (lowerBound.equals(upperBound)) {
				continue;
			}
			if (value.equals(upperBound)) {
				continue;
			}
			// The value is the first of a multi-value interval, so it becomes a one-value interval
			// before the rest.
			if (value.equals(lowerBound)) {
				subDomain.lowerBound = lowerBound.add(BigInteger.ONE);
				result.subDomains.add(index, new IntSubDomain(
						lowerBound, lowerBound));
				continue;
			}
			subDomain.upperBound = value;
			result.subDomains.add(index + 1, new IntSubDomain(
					value.add(BigInteger.ONE), upperBound));
			continue;
		}

		result.updateBounds();
		// When nothing was split, this is returned and its discrete flag is left as it is.
		if (equals(result)) {
			return this;
		}
		result.discrete = true;
		return result;
	}

	public boolean isDiscrete() {
		return discrete;
	}

	public IntSubDomain addSubdomain(BigInteger lowerBound, BigInteger upperBound) {
		return addSubdomain(new IntSubDomain(lowerBound, upperBound));
	}

	/**
	 * Appends at the end and adds the interval's size to cardinality. It neither sorts, joins nor
	 * refreshes bounds, so callers add in ascending order and call updateBounds afterwards.
	 */
	public IntSubDomain addSubdomain(IntSubDomain subDomain) {
		subDomains.add(subDomain);
		cardinality = cardinality.add(subDomain.size());
		return subDomain;
	}

	public List<IntSubDomain> getSubDomains() {
		// The view is read-only, but the IntSubDomain objects in it can still be changed through
		// their setters.
		return Collections.unmodifiableList(subDomains);
	}

	public void subDomainsSort() {
		// Orders only by lower bound; it neither joins overlaps nor refreshes the cached bounds.
		Collections.sort(subDomains);
	}

	@Override
	public Iterator<BigInteger> iterator() {
		// Walks the values in ascending order starting from the cached lower bound, jumping from
		// an interval's upper bound to the next interval's lower bound. [1..2],[5] yields 1, 2, 5.
		// A domain built with null bounds reports no values at once.
		return new Iterator<BigInteger>() {
			private int index;
			private BigInteger nextValue = lowerBound;

			@Override
			public boolean hasNext() {
				return nextValue != null;
			}

			@Override
			public BigInteger next() {
				if (nextValue == null) {
					throw new NoSuchElementException();
				}
				BigInteger result = nextValue;
				nextValue = nextValue.add(BigInteger.ONE);
				IntSubDomain currentSubDomain = subDomains.get(index);
				if (nextValue.compareTo(currentSubDomain.upperBound) > 0) {
					index++;
					if (index >= subDomains.size()) {
						nextValue = null;
					} else {
						nextValue = subDomains.get(index).lowerBound;
					}
				}
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Collects up to nofBinValues consecutive domain values starting at value, across interval
	 * gaps. With [1..3],[7..9], value 2 and 4 values: [2..3] supplies 2, the remaining 2 fit in
	 * [7..9], so the result is [2..3],[7..8]. When the domain runs out, fewer values come back.
	 */
	public IntDomain getBinsDomain(BigInteger value, BigInteger nofBinValues) {
		int currentSubDomainIndex = indexOf(value);
		if (currentSubDomainIndex < 0) {
			return NULL_DOMAIN;
		}
		IntDomain result = newDomain();
		try {
			do {
				IntSubDomain currentSubDomain = subDomains
						.get(currentSubDomainIndex);
				// Clip the sub domain so that it starts at the given value
				if (currentSubDomain.lowerBound.compareTo(value) < 0) {
					currentSubDomain = new IntSubDomain(value,
							currentSubDomain.upperBound);
				}
				// Number of values still needed to fill the bin.
				BigInteger diff = nofBinValues.subtract(result.size());
				if (diff.compareTo(currentSubDomain.size()) <= 0) {
					result.addSubdomain(currentSubDomain.lowerBound,
							currentSubDomain.lowerBound.add(diff).subtract(
									BigInteger.ONE));
					return result;
				}
				result.addSubdomain(currentSubDomain.lowerBound,
						currentSubDomain.upperBound);
				if (result.size().compareTo(nofBinValues) >= 0) {
					return result;
				}
				currentSubDomainIndex++;
			} while (currentSubDomainIndex < subDomains.size());
		} finally {
			// Runs on every return path, including the early ones inside the loop.
			result.updateBounds();
		}
		return result;
	}

	/**
	 * Returns the next value in the domain, or null when value is absent or is the last one. With
	 * [1..3],[7..9], next(3) is 7 and next(9) is null.
	 */
	public BigInteger next(BigInteger value) {
		int indexOfSubDomain = indexOf(value);
		if (indexOfSubDomain < 0) {
			return null;
		}
		IntSubDomain subDomain = subDomains.get(indexOfSubDomain);
		if (subDomain.upperBound.compareTo(value) > 0) {
			return value.add(BigInteger.ONE);
		}
		if (indexOfSubDomain + 1 < subDomains.size()) {
			return subDomains.get(indexOfSubDomain + 1).lowerBound;
		}
		return null;
	}

	/**
	 * Inserts one value in place by extending a neighbouring interval, joining two intervals when
	 * the value closes the gap between them. [1..3],[5..7] with 4 added becomes [1..7].
	 * Cardinality grows by exactly one unless the value was already present.
	 */
	public void append(BigInteger value) {
		try {
			if (contains(value)) {
				return;
			}
			if (subDomains == null || subDomains.isEmpty()) {
				addSubdomain(value, value);
				return;
			}
			BigInteger nextValue = value.add(BigInteger.ONE);
			BigInteger previousValue = value.subtract(BigInteger.ONE);
			int index = 0;
			int nofSubDomains = subDomains.size();
			for (int i = 0; i < nofSubDomains; i++) {
				IntSubDomain subDomain = subDomains.get(i);
				if (subDomain.lowerBound.equals(nextValue)) {
					subDomain.lowerBound = value;
					cardinality = cardinality.add(BigInteger.ONE);
					if (i > 0) {
						IntSubDomain prevSubDomain = subDomains.get(i - 1);
						if (prevSubDomain.upperBound.equals(previousValue)) {
							subDomain.lowerBound = prevSubDomain.lowerBound;
							subDomains.remove(i - 1);
						}
					}
					return;
				}
				if (subDomain.upperBound.equals(previousValue)) {
					subDomain.upperBound = value;
					cardinality = cardinality.add(BigInteger.ONE);
					if (i < nofSubDomains - 1) {
						IntSubDomain nextSubDomain = subDomains.get(i + 1);
						if (nextSubDomain.lowerBound.equals(nextValue)) {
							subDomain.upperBound = nextSubDomain.upperBound;
							subDomains.remove(i + 1);
						}
					}
					return;
				}
				// The first interval reaching past value marks the insertion point; index counts
				// the intervals lying wholly below it.
				if (subDomain.upperBound.compareTo(value) > 0) {
					break;
				}
				index++;
			}
			IntSubDomain subDomain = new IntSubDomain(value, value);
			subDomains.add(index, subDomain);
			cardinality = cardinality.add(BigInteger.ONE);
		} finally {
			updateBounds();
		}
	}

	/**
	 * Union of the two domains. If this is empty, other itself is returned, and other is cast to
	 * IntDomain. Intervals of other already covered by a single interval here are skipped; each
	 * remaining one rebuilds the result through mergeSubDomain.
	 */
	@Override
	public IDomain merge(IDomain other) {
		if (isEmpty()) {
			return other;
		}
		if (other.isEmpty()) {
			return this;
		}
		IntDomain result = copy();
		for (IntSubDomain otherSubDomain : ((IntDomain) other).subDomains) {
			if (result.internalContains(otherSubDomain)) {
				continue;
			}
			result = result.mergeSubDomain(otherSubDomain);
		}
		return result;
	}

	/**
	 * Rebuilds the interval list with one more interval, walking the current intervals in order.
	 * The new interval is placed before the first one, dropped into a gap, absorbed by a covering
	 * interval, or split at the next interval's start and carried forward. Touching parts are not
	 * joined: [1..3],[10..12] with [2..5] gives [1],[2..5],[10..12], cardinality 8.
	 */
	private IntDomain mergeSubDomain(IntSubDomain subDomain) {
		IntDomain result = newDomain();
		if (subDomains.isEmpty()) {
			result.addSubdomain(subDomain);
			result.updateBounds();
			return result;
		}
		for (int i = 0; i < subDomains.size(); i++) {
			IntSubDomain crtSubDomain = subDomains.get(i);
			IntSubDomain nextSubDomain = i == subDomains.size() - 1 ? null
					: subDomains.get(i + 1);
			if (i == 0 && subDomain.upperBound.compareTo(crtSubDomain.lowerBound) < 0) {
				result.addSubdomain(subDomain);
				result.addSubdomain(crtSubDomain);
				for (int j = i + 1; j < subDomains.size(); j++) {
					result.addSubdomain(subDomains.get(j));
				}
				result.updateBounds();
				return result;
			}
			if (crtSubDomain.upperBound.compareTo(subDomain.lowerBound) < 0
					&& (nextSubDomain == null || (nextSubDomain.lowerBound
							.compareTo(subDomain.upperBound) > 0))) {
				result.addSubdomain(crtSubDomain);
				result.addSubdomain(subDomain);
				for (int j = i + 1; j < subDomains.size(); j++) {
					result.addSubdomain(subDomains.get(j));
				}
				result.updateBounds();
				return result;
			}
			boolean aInCrt = crtSubDomain.contains(subDomain.lowerBound);
			boolean bInCrt = crtSubDomain.contains(subDomain.upperBound);
			if (aInCrt && bInCrt) {
				result.addSubdomain(crtSubDomain);
				for (int j = i + 1; j < subDomains.size(); j++) {
					result.addSubdomain(subDomains.get(j));
				}
				result.updateBounds();
				return result;
			}
			boolean crtAInA = subDomain.contains(crtSubDomain.lowerBound);
			boolean crtBInA = subDomain.contains(crtSubDomain.upperBound);
			// The new interval covers the current one: the part reaching up to just below the next
			// interval is added, and the remainder is carried into the next iteration.
			if (crtAInA && crtBInA) {
				// current node <= new subdomain
				if (nextSubDomain != null) {
					BigInteger upperBoundOfCurrentSubDomain = nextSubDomain.lowerBound
							.subtract(BigInteger.ONE);
					if (subDomain.upperBound.compareTo(upperBoundOfCurrentSubDomain) > 0) {
						result.addSubdomain(subDomain.lowerBound,
								upperBoundOfCurrentSubDomain);
						subDomain = new IntSubDomain(nextSubDomain.lowerBound,
								subDomain.upperBound);
					} else {
						// we are all set.
						result.addSubdomain(subDomain);
						for (int j = i + 1; j < subDomains.size(); j++) {
							result.addSubdomain(subDomains.get(j));
						}
						result.updateBounds();
						return result;
					}
				} else {
					// the new current node is the last one
					result.addSubdomain(subDomain);
					for (int j = i + 1; j < subDomains.size(); j++) {
						result.addSubdomain(subDomains.get(j));
					}
					result.updateBounds();
					return result;
				}
				continue;
			}
			// The new interval starts inside the current one: the current interval is cut just
			// before that start, then the new interval is added in full or up to the next
			// interval's start.
			if (aInCrt) {
				if (nextSubDomain != null) {
					BigInteger upperBoundOfCurrentSubDomain = nextSubDomain.lowerBound
							.subtract(BigInteger.ONE);
					if (subDomain.upperBound.compareTo(upperBoundOfCurrentSubDomain) > 0) {
						if (subDomain.lowerBound
								.compareTo(upperBoundOfCurrentSubDomain) <= 0) {
							result.addSubdomain(crtSubDomain.lowerBound,
									subDomain.lowerBound
											.subtract(BigInteger.ONE));
							result.addSubdomain(subDomain.lowerBound,
									upperBoundOfCurrentSubDomain);
						} else {
							result.addSubdomain(crtSubDomain.lowerBound,
									upperBoundOfCurrentSubDomain);
						}
						subDomain = new IntSubDomain(nextSubDomain.lowerBound,
								subDomain.upperBound);
					} else {
						// we are all set.
						result.addSubdomain(crtSubDomain.lowerBound, subDomain.lowerBound.subtract(BigInteger.ONE));
						result.addSubdomain(subDomain);
						for (int j = i + 1; j < subDomains.size(); j++) {
							result.addSubdomain(subDomains.get(j));
						}
						result.updateBounds();
						return result;
					}
				} else {
					// the new current node is the last one
					result.addSubdomain(crtSubDomain.lowerBound, subDomain.lowerBound.subtract(BigInteger.ONE));
					result.addSubdomain(subDomain);
					for (int j = i + 1; j < subDomains.size(); j++) {
						result.addSubdomain(subDomains.get(j));
					}
					result.updateBounds();
					return result;
				}
				continue;
			}
			// The new interval ends inside the current one: the part below the current interval is
			// added ahead of it.
			if (bInCrt) {
				BigInteger upperBoundOfCurrentSubDomain = crtSubDomain.lowerBound
						.subtract(BigInteger.ONE);
				if (subDomain.upperBound.compareTo(upperBoundOfCurrentSubDomain) > 0) {
					result.addSubdomain(subDomain.lowerBound,
							upperBoundOfCurrentSubDomain);
					result.addSubdomain(crtSubDomain);
					for (int j = i + 1; j < subDomains.size(); j++) {
						result.addSubdomain(subDomains.get(j));
					}
					result.updateBounds();
					return result;
				}
			}
			result.addSubdomain(crtSubDomain);
			if (nextSubDomain == null) {
				result.addSubdomain(subDomain);
			}
		}
		result.updateBounds();
		return result;
	}

	/**
	 * True for {0,1}, {0} or {1}.
	 */
	public boolean isBinDomain() {
		if (cardinality.equals(TWO) && contains(BigInteger.ZERO) && contains(BigInteger.ONE)){
			return true;
		}
		else if (cardinality.equals(BigInteger.ONE) && 
				(contains(BigInteger.ZERO) || contains(BigInteger.ONE))){
			return true;
		}
		return false;
	}

	/**
	 * Closed interval from lowerBound to upperBound inclusive. IntDomain reads and rewrites its
	 * fields directly, so instances are changed in place after being copied.
	 */
	public static class IntSubDomain implements Comparable<IntSubDomain>,
			ISubDomain {
		protected BigInteger lowerBound;
		protected BigInteger upperBound;

		public IntSubDomain(BigInteger lowerBound, BigInteger upperBound) {
			super();
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}

		@Override
		public IntSubDomain copy() {
			return new IntSubDomain(lowerBound, upperBound);
		}

		@Override
		public IntSubDomain newDomain(BigInteger lowerBound,
				BigInteger upperBound) {
			return new IntSubDomain(lowerBound, upperBound);
		}

		@Override
		public BigInteger size() {
			// A missing bound counts as an empty interval.
			if (upperBound == null || lowerBound == null) {
				return BigInteger.ZERO;
			}
			// Reference check only; equal but distinct bounds fall through to the subtraction,
			// which also gives 1.
			if (upperBound == lowerBound) {
				return BigInteger.ONE;
			}
			return upperBound.subtract(lowerBound).add(BigInteger.ONE);
		}

		@Override
		public BigInteger getLowerBound() {
			return lowerBound;
		}

		public void setLowerBound(BigInteger lowerBound) {
			this.lowerBound = lowerBound;
		}

		@Override
		public BigInteger getUpperBound() {
			return upperBound;
		}

		public void setUpperBound(BigInteger upperBound) {
			this.upperBound = upperBound;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + lowerBound.hashCode();
			result = prime * result + upperBound.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IntSubDomain other = (IntSubDomain) obj;
			if (lowerBound == null && other.lowerBound != null) {
				return false;
			} else if (lowerBound != null
					&& !lowerBound.equals(other.lowerBound))
				return false;
			if (upperBound == null && other.upperBound != null) {
				return false;
			} else if (upperBound != null
					&& !upperBound.equals(other.upperBound))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return toString(new DomainValueNameProvider());
		}

		/**
		 * Prints "5" for a one-value interval and "1..3" otherwise.
		 */
		public String toString(DomainValueNameProvider nameProvider) {
			StringBuilder builder = new StringBuilder();
			builder.append(nameProvider.nameFor(lowerBound));
			if (lowerBound.equals(upperBound)) {
				return builder.toString();
			}
			builder.append("..").append(nameProvider.nameFor(upperBound));
			return builder.toString();
		}

		@Override
		public int compareTo(IntSubDomain o) {
			// Orders by lower bound alone, so [1..3] and [1..5] compare as 0 even though equals
			// reports them different.
			return lowerBound.compareTo(o.lowerBound);
		}

		public boolean contains(BigInteger value) {
			if (lowerBound.compareTo(value) <= 0
					&& upperBound.compareTo(value) >= 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Default naming prints the decimal form; subclasses can override nameFor to show other names
	 * in toString.
	 */
	public static class DomainValueNameProvider {
		public String nameFor(BigInteger value) {
			return value.toString();
		}
	}
}
