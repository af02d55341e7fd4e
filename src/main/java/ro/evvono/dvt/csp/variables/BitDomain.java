/*
 * Integer domain that also holds values to a bit pattern: positions set in mask are fixed to the
 * matching bits of bits, and the other positions are free. fromMask builds one from an existing
 * domain by pulling each subdomain's bounds in to the nearest values that fit the pattern, using
 * ceilValue and floorValue. remove uses the same two searches to widen a removed range.
 * randomCandidate draws a number in the space of free bits only and maps it back with mergeBits,
 * so non-negative draws keep the fixed bits. intersectWith merges another pattern into this one
 * without touching the subdomains.
 */
package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Random;

import ro.evvono.dvt.csp.utils.MutableBigInteger;

public class BitDomain extends IntDomain {

    /**
     * Values at the fixed positions; fromMask and intersectWith keep it limited to bits that are
     * inside mask.
     */
    public BigInteger bits;
    /**
     * Set bits mark fixed positions; clear bits are free for search and random draws.
     */
    public BigInteger mask;

    private BitDomain(BigInteger bits, BigInteger mask) {
        this.bits = bits;
        this.mask = mask;
    }

    /**
     * Shares the same immutable bits and mask; this constructor copies no subdomains.
     */
    @Override
    public IntDomain newDomain() {
        return new BitDomain(bits, mask);
    }

    /**
     * Bound strategies return the domain bounds directly; any other strategy draws inside one
     * random subdomain, working in the packed free-bit space.
     */
    @Override
    public BigInteger randomCandidate(IDomain.SearchStrategy strategy, Random random) {
        if (this.isEmpty()) {
            throw new UnsupportedOperationException();
        }
        switch (strategy) {
            case LOWER_BOUND:
                return getLowerBound();
            case UPPER_BOUND:
                return getUpperBound();
            default:
                // Each subdomain is equally likely whatever its size.
                int s = random.nextInt(subDomains.size());
                IntSubDomain d = subDomains.get(s);
                if (d.upperBound.equals(d.lowerBound)) {
                    return d.lowerBound;
                } else if (subDomains.size() >= MAX_NOF_SUBDOMAINS) {
                    // With too many subdomains no bit work is done; the parity of the chosen index
                    // decides which bound is returned.
                    return ((s & 1) == 1) ? d.lowerBound : d.upperBound;
                }
                // Packing drops the fixed positions, so consecutive packed numbers are consecutive
                // pattern values, and the draw below never falls on a non-matching number.
                BigInteger m1 = compressBits(d.lowerBound, this.mask);
                BigInteger m2 = compressBits(d.upperBound, this.mask);
                if (m1.compareTo(m2) > 0) {
                    BigInteger z = m1;
                    m1 = m2;
                    m2 = z;
                }
                if (subDomains.size() > (1 << 8)) {
                    return (random.nextInt(2) == 0) ? d.lowerBound : d.upperBound;
                }
                // Width of the packed range; for example, packed bounds 2 and 7 give x = 6, and
                // xval falls in 0..5.
                BigInteger x = m2.subtract(m1).add(BigInteger.ONE);
                final int xlb = x.bitLength();
                // Draws at least 32 more bits than x needs before reducing modulo x.
                BigInteger xval = new BigInteger(((xlb / 32) + 1) * 32, random).mod(x);
                BigInteger val = m1.add(xval);
                return mergeBits(val, this.bits, this.mask);
        }
    }

    /**
     * Packs the free-position bits of x into consecutive low bits. For example, with mask 0b0100,
     * x = 0b1011 keeps bits 0, 1 and 3 and gives 0b111 = 7.
     */
    private static BigInteger compressBits(BigInteger x, BigInteger mask) {
        BigInteger ret = BigInteger.ZERO;
        int j = 0;
        for (int i = 0; i < x.bitLength(); i++) {
            if (!mask.testBit(i)) {
                if (x.testBit(i)) {
                    ret = ret.setBit(j);
                }
                j++;
            }
        }
        // A negative input yields the negated packed value, mirroring mergeBits.
        if (x.signum() == -1) {
            return ret.negate();
        } else {
            return ret;
        }
    }

    /**
     * Inverse of compressBits: starting from bits, writes bit j of val into the j-th free
     * position. For example, val = 7, bits = mask = 0b0100 fills positions 0, 1 and 3, giving
     * 0b1111 = 15, which compresses back to 7.
     */
    private static BigInteger mergeBits(BigInteger val, BigInteger bits, BigInteger mask) {
        BigInteger ret = bits;
        int j = 0;
        int mbl = val.bitLength() + mask.bitLength();
        // Stops once every bit of val is placed; free positions above that keep their value from
        // bits.
        for (int i = 0; j < val.bitLength() && i < mbl; i++) {
            if (!mask.testBit(i)) {
                if (val.testBit(j)) {
                    ret = ret.setBit(i);
                } else {
                    if (ret.testBit(i)) {
                        ret = ret.clearBit(i);
                    }
                }
                j++;
            }
        }
        if (val.signum() == -1) {
            return ret.negate();
        } else {
            return ret;
        }
    }

    /**
     * Uses only mask and bits; equals also requires the base domain to be equal, so equal objects
     * still share this hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mask == null) ? 0 : mask.hashCode());
        result = prime * result + ((bits == null) ? 0 : bits.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        BitDomain other = (BitDomain) obj;
        if (mask == null) {
            if (other.mask != null) {
                return false;
            }
        } else if (!mask.equals(other.mask)) {
            return false;
        }
        if (bits == null) {
            if (other.bits != null) {
                return false;
            }
        } else if (!bits.equals(other.bits)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the domain unchanged when it starts below zero or already has exactly this pattern.
     * Otherwise each subdomain is shrunk to the nearest matching values, and a subdomain with no
     * matching value is dropped.
     */
    public static IntDomain fromMask(IntDomain domain, BigInteger bits, BigInteger mask) {
        if (domain.getLowerBound().signum() < 0) {
            // negative values are matched by magnitude here, so two's complement bits would lose or repeat them
            return domain;
        }
        // A negative mask or bits is cut to the width of the larger bound, so -1 over a domain
        // 0..10 becomes 0b1111.
        int requiredSize = Math.max(domain.getLowerBound().bitLength(), domain.getUpperBound().bitLength());
        mask = truncateToBits(mask, requiredSize);
        bits = truncateToBits(bits, requiredSize);
        if (domain instanceof BitDomain && mask.equals(((BitDomain) domain).mask)
                && bits.equals(((BitDomain) domain).bits)) {
            return domain;
        }
        // The fixed positions of both patterns are combined, and the new bits are limited to the
        // combined mask.
        BigInteger newMask = domain instanceof BitDomain ? ((BitDomain) domain).mask.or(mask) : mask;
        BigInteger newBits = domain instanceof BitDomain
                ? ((BitDomain) domain).bits.and(((BitDomain) domain).mask).or(bits.and(mask))
                : bits.and(newMask);
        BitDomain res = new BitDomain(newBits, newMask);
        for (IntSubDomain sd : domain.getSubDomains()) {
            if (sd.getLowerBound().signum() < 0 && sd.getUpperBound().signum() <= 0) { // neg
                BigInteger l = ceilValue(newBits, newMask, sd.getLowerBound(), true);
                BigInteger h = floorValue(newBits, newMask, sd.getUpperBound(), true);
                if (h.compareTo(l) < 0) {
                    continue;
                }
                res.addSubdomain(l, h);
            } else if (sd.getLowerBound().signum() >= 0 && sd.getUpperBound().signum() > 0) { // pos
                BigInteger l = ceilValue(newBits, newMask, sd.getLowerBound(), true);
                BigInteger h = floorValue(newBits, newMask, sd.getUpperBound(), true);
                if (h.compareTo(l) < 0) {
                    continue;
                }
                res.addSubdomain(l, h);
            } else if (sd.getLowerBound().signum() == 0 && sd.getUpperBound().signum() == 0) { // zero
                // A subdomain that is exactly zero is kept as it is, without checking it against
                // the pattern.
                res.addSubdomain(BigInteger.ZERO, BigInteger.ZERO);
            } else if (sd.getLowerBound().signum() < 0 && sd.getUpperBound().signum() > 0) { // range
                BigInteger lln = ceilValue(newBits, newMask, sd.getLowerBound(), true);
                BigInteger hln = floorValue(newBits, newMask, BigInteger.ZERO, true);
                BigInteger lpn = ceilValue(newBits, newMask, BigInteger.ZERO, true);
                BigInteger hpn = floorValue(newBits, newMask, sd.getUpperBound(), true);
                if (hln.compareTo(lpn) >= 0) {
                    if (hpn.compareTo(lln) >= 0) {
                        res.addSubdomain(lln, hpn);
                    }
                } else {
                    if (hln.compareTo(lln) >= 0) {
                        res.addSubdomain(lln, hln);
                    }
                    if (hpn.compareTo(lpn) >= 0) {
                        res.addSubdomain(lpn, hpn);
                    }
                }
            }
        }
        // Subdomains are added in input order; sorting must come before updateBounds so the bounds
        // are read from ordered subdomains.
        res.subDomainsSort();
        res.updateBounds();
        return res;
    }

    /**
     * Keeps the low bits of a negative value as two's complement, for example -1 at 4 bits gives
     * 15; non-negative values pass through.
     */
    private static final BigInteger truncateToBits(BigInteger val, int bits) {
        if (val.signum() < 0) {
            return val.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
        } else {
            return val;
        }
    }

    /**
     * Smallest value at or above val (above it when not inclusive) whose fixed positions match
     * bits; a negative val is handled by mirroring floorValue on its magnitude.
     */
    private static BigInteger ceilValue(BigInteger bits, BigInteger mask, BigInteger val, boolean inclusive) {
        if (val.signum() < 0) {
            return floorValue(bits, mask, val.abs(), inclusive).negate();
        }
        if (!inclusive) {
            val = val.add(BigInteger.ONE);
        }
        // the complement of the ceiling is the floor of the complement, within enough bits to hold the ceiling
        BigInteger all = BigInteger.ONE.shiftLeft(Math.max(val.bitLength(), mask.bitLength()) + 1).subtract(BigInteger.ONE);
        // Example with bits = mask = 0b100 and val = 3: all = 15, the complement pattern is 0, and
        // the floor of 12 with bit 2 clear is 11, so the ceiling is 15 - 11 = 4.
        return all.subtract(floorValue(all.andNot(bits).and(mask), mask, all.subtract(val), true));
    }

    /**
     * Largest value at or below val (below it when not inclusive) whose fixed positions match
     * bits. It starts from bits and sets free bits from high to low whenever the result stays at
     * or below val.
     */
    private static BigInteger floorValue(BigInteger bits, BigInteger mask, BigInteger val, boolean inclusive) {
        if (val.signum() < 0) {
            return ceilValue(bits, mask, val.abs(), inclusive).negate();
        }
        if (!inclusive) {
            val = val.subtract(BigInteger.ONE);
        }
        // bits alone is the smallest matching non-negative value, so nothing fits and -1 is
        // returned.
        if (val.compareTo(bits) < 0) {
            return NEG_ONE;
        }
        BigInteger floor = bits;
        int i;
        for (i = val.bitLength(); i >= 0; i--) {
            if (!mask.testBit(i)) {
                if (!bits.testBit(i)) {
                    floor = floor.setBit(i);
                    if (floor.compareTo(val) > 0) {
                        floor = floor.clearBit(i);
                    }
                }
                BigInteger newFloor = floor.and(mask);
                if (newFloor.equals(bits)) {
                    break;
                }
            }
        }

        // Continues the greedy pass below the position where the first loop stopped. For example,
        // bits = mask = 0b100 and val = 11 give 4, then 6, then 7.
        MutableBigInteger retval = MutableBigInteger.from(floor);
        MutableBigInteger mval = MutableBigInteger.from(val);
        for (i--; i >= 0; i--) {
            if (!mask.testBit(i)) {
                if (!bits.testBit(i)) {
                    retval = retval.setBit(i);
                    if (retval.compareTo(mval) > 0) {
                        retval = retval.clearBit(i);
                    }
                }
            }
        }
        return retval.toBigInteger();
    }

    /**
     * Values shorter than the lowest fixed position go to plain removal; all others take the
     * pattern-aware range path.
     */
    @Override
    public IntDomain remove(BigInteger value) {
        if (value.bitLength() < this.mask.getLowestSetBit()) {
            return super.remove(value);
        } else {
            return remove(value, value);
        }
    }

    /**
     * Removes everything strictly between the nearest matching values around the range, so
     * non-matching neighbours go too. For example, with bits = mask = 0b100, removing 7 finds 6
     * and 12 and removes 7..11.
     */
    @Override
    public IntDomain remove(BigInteger from, BigInteger to) {
        BigInteger lowFloor = floorValue(this.bits, this.mask, from, false);
        BigInteger highCeil = ceilValue(this.bits, this.mask, to, false);
        boolean lowExact = from.equals(lowFloor);
        boolean highExact = to.equals(highCeil);
        if (lowExact && !highExact) return super.internalRemove(lowFloor, highCeil.subtract(BigInteger.ONE));
        else if (!lowExact && highExact) return super.internalRemove(lowFloor.add(BigInteger.ONE), highCeil);
        else if (!lowExact && !highExact) return super.internalRemove(lowFloor.add(BigInteger.ONE), highCeil.subtract(BigInteger.ONE));
        else return super.internalRemove(lowFloor, highCeil);
    }

    /**
     * Updates only the pattern, not the subdomains; updateDomain calls it on the incoming domain
     * before assigning it.
     */
    public void intersectWith(BitDomain newDom) {
        this.mask = this.mask.or(newDom.mask);
        this.bits = this.bits.and(this.mask).or(newDom.bits.and(newDom.mask));
    }

    /**
     * Prints size bits from most significant, adding an underscore after the digits at
     * mask.bitLength() and at the mask's lowest set bit.
     */
    private static String toBitString(BigInteger value, BigInteger mask, int size) {
        StringBuilder sb = new StringBuilder(size + 2);
        for (int i = size - 1; i >= 0; i--) {
            sb.append((value.testBit(i)) ? '1' : '0');
            if (i == mask.bitLength() || i == mask.getLowestSetBit()) {
                sb.append('_');
            }
        }
        return sb.toString();
    }

}
