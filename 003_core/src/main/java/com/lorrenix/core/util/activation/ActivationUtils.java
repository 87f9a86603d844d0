/*
 * Builds and checks activation codes that carry a positive number together with two check digits
 * and a random mask, written in a 32-symbol alphabet. generateActivationCode XORs the number with
 * a random value of up to four digits and lays out a digit string holding a checksum, the mask and
 * the masked number. It then inserts a second checksum at the index named by the first and base-32
 * encodes the result through convert. isActivationCodeValid reverses these steps through revert,
 * recomputes both checksums and returns the number, or -1 on any mismatch or parse failure.
 */
package com.lorrenix.core.util.activation;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class ActivationUtils {
    private static final int MAP_MOD = 5;
    /**
     * Pads to at least four digits, so a mask of 42 is written as 0042 and the field widths stay
     * fixed.
     */
    private static final DecimalFormat df4 = new DecimalFormat("0000");

    /**
     * Alphabet of 32 symbols, one for each 5-bit group of the encoded number
     */
    private static final char[] map = new char[]{
        'a', 'u', 'v', 'w', 'e', '9', 'z', 'r', '2', 't', 'b', '5', 'c', 's', 'i', 'h',
        '3', 'y', 'p', '6', 'd', 'x', 'j', 'g', '4', 'n', 'm', '8', '7', 'q', 'k', 'f'};

    public static long isActivationCodeValid(String activationCode) {
        if (activationCode == null) {
            return -1;
        }
        String code = null;
        try {
            code = revert(activationCode);
        } catch (NumberFormatException e) {
            return -1;  // not a valid activation code if we can't revert it
        }
        if (code == null || code.length() < 6) {
            return -1;  // too short to hold the checksums and the coded number
        }
        try {
            int[] n = getNumbers(code);
            if (n == null) {
                return -1;
            }
            // The leading digit is checksum 1 and also the index where checksum 2 was inserted;
            // shifting left over that index restores the generated layout, and the duplicated last
            // digit is never read afterwards.
            int check1 = n[0];
            int check2 = n[check1];
            for (int i = check1; i < n.length - 1; i++) {
                n[i] = n[i + 1];

            }
            StringBuilder sb = new StringBuilder(n.length);
            for (int i : n) {
                sb.append(i);
            }
            // x1 is the masked number, digit 5 up to the last digit, and x2 is the four mask
            // digits; XOR-ing them again gives back the original number.
            long x1 = Long.parseLong(sb.substring(5, sb.length() - 1));
            long x2 = Long.parseLong(sb.substring(1, 5));
            long xor = xor(x1, x2);// xor-ing
            // Rebuilds the unmasked layout the checksums were computed over: leading checksum,
            // mask, zero-padded number, trailing digit.
            int[] numbers = getNumbers(sb.substring(0, 5)
                + df4.format(xor)
                + sb.substring(code.length() - 1));

            int ch1 = calculateCheckSum1(numbers);
            int ch2 = calculateCheckSum2(numbers);
            // For number 123 with mask 42, the digits c,0,0,4,2,0,1,2,3,d read from index 5 up to
            // the last digit give 0123, so 123 is returned.
            if (numbers != null && check1 == ch1 && check2 == ch2) {
                long l = 0;
                for (int i = 5; i < numbers.length - 1; i++) {
                    l = (l * 10) + numbers[i];
                }
                return l;
            }
            return -1;
        } catch (NumberFormatException npe) {
            return -1;
        }
    }

    static long xor(long x, long r) {
        return x ^ r;
    }

    public static String generateActivationCode(int codedNr) {
        int rand = 0;
        long xor = 0;
        long xlog = 0;
        long slog = (long) Math.log10(codedNr);

        // retry until the xor-ed value has a usable number of digits
        do {
            // Numbers below five digits need a masked value of exactly four digits, and longer
            // numbers need the same digit count, so the masked digits fit exactly over
            // df4(codedNr). For 123 with mask 42, 123^42 = 81 has only two digits and is retried.
            rand = (int) (Math.random() * 10000);
            xor = xor(codedNr, rand);
            xlog = (long) Math.log10(xor);
        } while (!((slog < 4 && xlog == 3) || (slog == xlog && xlog > 3)));

        String idorig = MessageFormat.format("0{0}{1}0", df4.format(rand), df4.format(codedNr));

        int[] numbers = getNumbers(idorig);

        int ch1 = calculateCheckSum1(numbers);
        int length = numbers.length;
        // Checksum 1 lies in 1..8 and replaces the leading zero, so the digit string never starts
        // with zero and keeps its length through the long in convert and revert; checksum 2 is
        // computed with it in place.
        numbers[0] = ch1;

        int ch2 = calculateCheckSum2(numbers);

        int[] xors = getNumbers(xor + "");
        for (int i = 0; i < xors.length; i++) {
            numbers[i + 5] = xors[i];
        }
        // Shifts right from index ch1, dropping the trailing zero, then stores checksum 2 at ch1
        // so the validator can find it from the leading digit.
        for (int i = numbers.length - 1; i > ch1; i--) {
            numbers[i] = numbers[i - 1];
        }
        numbers[ch1] = ch2;

        StringBuilder sb = new StringBuilder(length);
        for (int i : numbers) {
            sb.append(i);
        }

        String id = sb.toString();

        return convert(id);
    }

    static int calculateCheckSum1(int[] numbers) {
        if (numbers == null || numbers.length < 7) {
            return -1;
        }
        int[] clone = numbers.clone();

        int sum = 0;
        for (int i = 1; i < numbers.length - 1; i++) {
            // Indexes 0 and the last are skipped. For later positions the power exceeds int range,
            // and the cast then clamps to Integer.MAX_VALUE before the modulo.
            clone[i] = ((int) Math.pow(clone[i] + 2, (i * i + 1))) % 555;
            sum += clone[i];
        }
        return (sum % 8) + 1;
    }

    static int calculateCheckSum2(int[] numbers) {
        if (numbers == null || numbers.length < 7) {
            return -1;
        }
        int[] clone = numbers.clone();

        int sum = 0;
        // Unlike checksum 1, index 0 is included here, so this value depends on checksum 1.
        for (int i = 0; i < numbers.length - 1; i++) {
            clone[i] = ((int) (Math.pow((clone[i] + 2) * 2861, (i * i + 1)))) % 587;
            sum += clone[i];
        }

        // Folds the sum into one digit: 47 gives 7, and 53 gives 13, which is returned as 3.
        int sum20 = sum % 20;
        if (sum20 > 9) {
            return sum20 - 10;
        }
        return sum20;
    }

    static int[] getNumbers(String id) {
        int length = id.length();
        int[] numbers = new int[length];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(id.charAt(i) + "");
            }
        } catch (NumberFormatException npe) {
            return null;
        }
        return numbers;
    }

    static String convert(String id) {
        String ret = "";

        long l = Long.parseLong(id);

        String bin = Long.toBinaryString(l);
        int j = bin.length() / MAP_MOD;
        if (bin.length() % MAP_MOD > 0) {
            j++;
            bin = pad(bin, j * MAP_MOD);
        }
        // Groups are taken from the right, so the first character encodes the lowest five bits; 33
        // is binary 100001, which pads to 0000100001 and gives indices 1 and then 1.
        for (int i = j; i > 0; i--) {
            String s = bin.substring((i - 1) * MAP_MOD, i * MAP_MOD);
            char c = map[Integer.parseInt(s, 2)];
            ret += c;
        }

        return ret;
    }

    static String revert(String id) {
        String ret = "";
        String lowCode = id.toLowerCase();
        // Reading from the last character undoes convert's order, so the binary string is rebuilt
        // from the highest group down.
        for (int i = lowCode.length() - 1; i >= 0; i--) {
            char charAt = lowCode.charAt(i);
            int pos = getPos(charAt);
            String pad = pad(Integer.toBinaryString(pos), MAP_MOD);
            ret += pad;
        }

        return (Long.parseLong(ret, 2) + "");
    }

    private static String pad(String binaryString, int mapMod) {
        int length = binaryString.length();
        String ret = "";
        for (int i = mapMod - length; i > 0; i--) {
            ret += "0";
        }
        return ret + binaryString;
    }

    private static int getPos(char charAt) {
        for (int i = 0; i < map.length; i++) {
            if (map[i] == charAt) {
                return i;
            }
        }
        return -1;
    }
}
