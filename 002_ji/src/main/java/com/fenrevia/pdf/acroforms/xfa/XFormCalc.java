package com.fenrevia.pdf.acroforms.xfa;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * A implementation of FormCalc methods <br>
 * This is not a parser or interpreter <br>
 * Designed to be a list of methods to mimics FormCalc methods output <br>
 */
public class XFormCalc {

    public static final String AND = "and";
    public static final String ELSE = "else";
    public static final String ELSEIF = "elseif";
    public static final String ENDIF = "endif";
    public static final String EQ = "eq";
    public static final String GE = "ge";
    public static final String GT = "gt";
    public static final String IF = "if";
    public static final String INFINITY = "infinity";
    public static final String LE = "le";
    public static final String LT = "lt";
    public static final String NAN = "nan";
    public static final String NE = "ne";
    public static final String NOT = "not";
    public static final String NULL = "null";
    public static final String OR = "or";
    public static final String THEN = "then";
    public static final String THIS = "this";

    public static final String BREAK = "break";
    public static final String CONTINUE = "continue";
    public static final String DO = "do";
    public static final String DOWNTO = "downto";
    public static final String END = "end";
    public static final String ENDFOR = "endfor";
    public static final String ENDFUNC = "endfunc";
    public static final String ENDWHILE = "endwhile";
    public static final String EXIT = "exit";
    public static final String FOR = "for";
    public static final String FOREACH = "foreach";
    public static final String FUNC = "func";
    public static final String IN = "in";
    public static final String RETURN = "return";
    public static final String STEP = "step";
    public static final String THROW = "throw";
    public static final String UPTO = "upto";
    public static final String VAR = "var";
    public static final String WHILE = "while";

    public static final String[] KEYWORDS = {IF, THEN, ELSEIF, ELSE, ENDIF,
            OR, AND, NOT, EQ, NE, LE, GE, LT, GT,
            THIS, NULL, NAN, INFINITY};

    public static final String[] RESERVEDKEYWORDS = {
            WHILE, DO, ENDWHILE, END, FOR, UPTO, DOWNTO, STEP, ENDFOR, FOREACH, IN,
            BREAK, CONTINUE, VAR, FUNC, ENDFUNC, THROW, RETURN, EXIT};

    public static final String[] OPERTORS = {"+", "{", "}", "-", "%", "*", "/", ";", "{", "}"};

    /**
     * Strips every LF and CR, so a CRLF pair disappears entirely and the joined lines get no space
     * between them.
     */
    public static String removeLineBreaks(String exp) {
        exp = exp.replaceAll("\n", "");
        exp = exp.replaceAll("\r", "");
        return exp;
    }

    /**
     * Only a line beginning exactly with "for " (no leading blanks) is rewritten, and only its
     * first "for " becomes "for(". A line counts as endfor only when its trimmed text is the
     * keyword alone; it then becomes "}".
     */
    public static String replaceExpressionFOR(String exp) {
        if (exp.startsWith(FOR + " ")) {
            exp = exp.replaceFirst("for ", "for(");
        } else if (exp.trim().startsWith(ENDFOR) && exp.trim().length() == ENDFOR.length()) {
            exp = exp.replaceAll(ENDFOR, "}");
        }
        return exp;
    }

    /**
     * Estimates the annual percentage rate by raising the guessed rate in steps of 0.01
     * until the resulting monthly payment reaches the given payment.
     */
    public static double finanApr(double principal, double payment, int periods) {
        // guess is an annual rate in percent, stepped by 0.01; monthlyRate converts it, e.g. 6
        // becomes 0.005.
        double increment = 0.01;
        double guess = 0.00;
        double estimatedPayment = 0.0;
        // Stops at the first guess whose payment reaches or exceeds the requested one.
        while (payment > estimatedPayment) {
            guess = guess + increment;
            double monthlyRate = guess / 100 / 12;
            double top = principal * monthlyRate * Math.pow(1 + monthlyRate, periods);
            double bot = Math.pow(1 + monthlyRate, periods) - 1;
            estimatedPayment = top / bot;
        }
        // The last guess overshot, so one step is taken back before rounding to one decimal: 5.97
        // becomes 6.0. With a payment of zero or less the loop never runs, and -0.01 rounds to
        // 0.0.
        double rate = guess - increment;
        return Math.round(rate * Math.pow(10, 1)) / Math.pow(10, 1);
    }

    /**
     * @param: rate, Interest rate for period;
     * @param: FV, Future Value;
     * @param: PV, Present Value;
     * Calculate the number of payment periods in an annuity based on periodic, fixed payments and a fixed interest rate.
     */
    public static double finanCTerm(double rate, double fv, double pv) {
        // fv below pv, or either value negative, yields 0 periods.
        if (fv < pv || fv < 0 || pv < 0) {
            return 0;
        }
        // z counts whole years. Within a year, interest is added monthly as simple interest.
        // Between years, pv is compounded once by (1 + rate).
        int z = 0;
        while (z < 2147483647) {
            for (int y = 0; y < 12; y++) {
                double temp = pv + (pv * rate * (y + 1) / 12);

                // Example: rate 0.12, pv 100, fv 103. Months 1 to 3 give 101, 102 and 103. Month 4
                // gives 104 > 103, so y = 3, leftover is 0 and the result is 0 + 3/12 = 0.25.
                if (temp > fv) {
                    double value = pv + (pv * rate * y / 12);
                    double leftOver = fv - value;
                    double est = leftOver / (pv * rate / 12);
                    value = z + ((y + est) / 12);
                    // Rounded to two decimals.
                    return Math.round(value * Math.pow(10, 2)) / Math.pow(10, 2);
                }
            }
            double temp = pv * (rate + 1);
            if (temp > fv) {
                break;
            }
            pv = temp;
            z++;
        }
        return 0;
    }

    /**
     * @param: mt, Payment amount, received or paid, at the end of, or in, each payment period;
     * @param: ir, fixed interest rate per payment period expressed as a decimal number (e.g. 0.006);
     * @param: t, Number of payment periods in the annuity. (e.g. 12);
     * Calculates the future value of fixed, periodic payments received or paid in an annuity based on fixed interest.
     */
    public static double finanFV(double mt, double ir, double t) {
        // A zero or negative rate applies no growth, which also keeps the division below off zero.
        // Example: 100 over 12 periods gives 1200.
        if (ir <= 0) {
            return mt * t;
        }
        // Unrounded, unlike the other finan methods. Example: mt 100, ir 0.1, t 2 gives 100 * 0.21
        // / 0.1 = 210.
        return mt * (Math.pow(1 + ir, t) - 1) / ir;
    }

    /**
     * @param: PV, Present Value
     * @param: rate, Annual, fixed interest rate, as in FormCalc IPmt; it is divided by 12 for each monthly period. Express as a decimal number. (e.g. for 6% annual interest, enter 0.06)
     * @param: mt, Payment Periode
     * @param: startMontd, Start month for which to calculate interest. Typical values are 1 to numb of pp  (e.g. 2)
     * @param: counts, Number of months for which to calculate interest. (e.g. 3)
     */
    public static double finanIPmt(double pv, double rate, double mt, int startMontd, int counts) {
        double balance = pv;
        double interestPaid = 0;
        // Months 1 through startMontd + counts - 1 are simulated, because the balance at the start
        // month depends on every earlier month. Counts of 0 or less return 0.
        int total = startMontd + counts - 1;
        for (int i = 1; i <= total; i++) {
            // rate is divided by 12 here, so each month's interest is balance * rate / 12.
            double taxCalculated = (balance * rate) / 12;
            balance = balance - mt + taxCalculated;
            // Only months from startMontd onward count. Example: pv 1000, rate 0.12, mt 100, start
            // 2, counts 1. Month 1 has interest 10 and leaves a balance of 910; month 2 has
            // interest 9.10, which is the result.
            if (i >= startMontd) {
                interestPaid += taxCalculated;
            }
        }
        return Math.round(interestPaid * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * @param: payamounts, The first entry is the periodic, fixed interest rate as a decimal (e.g. for 6 percent interest enter .06),
     * followed by the expected payment amounts.
     */
    public static double finanNPV(double[] payamounts) {
        double npv = 0.00;
        // Element 0 is the rate and is never discounted. An empty array throws, and a
        // single-element array yields 0.
        double r = payamounts[0];
        r++;
        // trate holds (1 + rate)^i for the i-th amount. Example: {0.1, 110, 121} gives 110/1.1 +
        // 121/1.21 = 200.
        double trate = r;
        int iSize = payamounts.length;
        for (int i = 1; i < iSize; i++) {
            npv += payamounts[i] / trate;
            trate *= r;
        }
        return Math.round(npv * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * @param: PV, Present Value
     * @param: rate, Periodic, fixed interest rate. Enter the rate as a decimal number (e.g. for 2% interest, enter 0.02)
     * @param: nPer, Number of payment periods to amortize the loan (e.g. 5)
     */
    public static double finanPmt(double pv, double rate, int nPer) {
        // Amortized payment rate*pv / (1 - (1+rate)^-nPer). Example: pv 1000, rate 0.1, nPer 1
        // gives 100 / (1 - 1/1.1) = 1100.
        double pp = (rate * pv) / (1 - Math.pow((1 + rate), -nPer));
        return Math.round(pp * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * @param: PV, Present Value
     * @param: rate, Periodic, fixed interest rate.Enter the interest rate per compounding period divided by the number of periods per year. (e.g. for 6% annual interest, enter 6% / 12 = 0.005)
     * @param: mt, Payment amount per period
     * @param: startMonth, 	Start month for which to calculate interest. (e.g. 2)
     * @param: months, 	Number of months for which to calculate interest. (e.g 3)
     */
    public static double finanPPmt(double pv, double rate, double mt, double startMonth, double months) {

        return -1;
    }

    /**
     * @param: mt, mt Payment amount, received or paid, at the end of, or in, each payment period. This amount remains fixed.
     * @param: rate, Fixed interest rate per payment period expressed as a decimal number (e.g. 0.008). If your interest rate is per annum, divide by 12 to get the monthly (12 payment periods) rate
     * @param: nPer, Total number of payment periods. (e.g 36)
     */
    public static double finanPV(double mt, double rate, double nPer) {
        // The future value of the payments is discounted back nPer periods. Example: mt 100, rate
        // 0.1, nPer 2 gives 210 / 1.21 = 173.55.
        double temp = finanFV(mt, rate, nPer);
        double value = temp / Math.pow((1 + rate), nPer);
        return Math.round(value * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * @param: FV,     The future value of the annuity.
     * @param: PV,     Present Value.
     * @param: nPer,     The number of payment periods in the annuity (for example 5 or A1)
     * Calculates the rate at which an annuity will compound given the present value, future value, and number of payment periods in the annuity.
     */
    public static double finanRate(double fv, double pv, double nPer) {
        // The rate is the nPer-th root of fv/pv, minus 1. Example: fv 121, pv 100, nPer 2 gives
        // 1.1 - 1 = 0.1.
        double ratio = fv / pv;                // division operation
        double exponent = 1 / nPer;            // root of the ratio
        double temp = Math.pow(ratio, exponent);
        temp = temp - 1;
        return Math.round(temp * Math.pow(10, 2)) / Math.pow(10, 2);
    }

    /**
     * @param: mt, Payment amount, received or paid, at the end of, or in, each payment period.
     * @param: rate, The periodic, fixed interest rate
     * @param: fv, The future value, or lump sum value, of the annuity (e.g. 1500)
     * calculate the number of compound periods needed to achieve a goal, given a fixed payment per period.
     */
    public static double finanTerm(double mt, double rate, double fv) {
        // Each period adds the payment first, then interest on the whole running total. Example:
        // mt 100, rate 0.1, fv 300 gives 110, 231 and 364.1, so 3 periods. An fv of 0 or less
        // returns 0.
        double x = 0;
        double period = 0;
        while (x < fv) {
            x += mt;
            x += rate * x;
            period++;
        }
        return period;
    }


    public static double mathAbs(double num) {
        return Math.abs(num);
    }

    public static double mathAvg(double[] args) {
        double sum = 0;
        for (double num : args) {
            sum += num;
        }
        // An empty array gives 0/0, which is NaN.
        return sum / args.length;
    }

    public static double mathCeil(double num) {
        return Math.ceil(num);
    }

    public static double mathCount(double[] args) {
        double sum = 0;
        for (double num : args) {
            sum++;
        }
        return sum;
    }

    public static double mathFloor(double num) {
        return Math.floor(num);
    }

    public static double mathMax(double[] args) {
        // Seeded with the first element, so an empty array throws. NaN elements after the first
        // never win a comparison.
        double maxNum = args[0];
        for (double num : args) {
            maxNum = (num > maxNum) ? num : maxNum;
        }
        return maxNum;
    }

    public static double mathMin(double[] args) {
        // Seeded with the first element, so an empty array throws. NaN elements after the first
        // never win a comparison.
        double minNum = args[0];
        for (double num : args) {
            minNum = (num < minNum) ? num : minNum;
        }
        return minNum;
    }

    public static double mathModulus(double dividend, double divisor) {
        // Java % keeps the sign of the dividend: -7 % 3 is -1 and 7 % -3 is 1.
        return dividend % divisor;
    }

    public static double mathSum(double[] args) {
        double sum = 0;
        for (double num : args) {
            sum += num;
        }
        return sum;
    }

    /**
     * Tries each '|'-separated picture in order and shapes userData by the first one it fits. If
     * none fits, or anything throws (e.g. more placeholders than data characters), userData is
     * returned unchanged.
     */
    public static String getFormattedText(String outputFormat, String userData) {
        try {
            final String matchPattern = "[A-Za-z0-9]*";
            final String formatPattern = "[AXO9\\-\\+\\.\\^:,\\(\\) ]*";
            final String specialPattern = "[\\-\\+\\.\\^:,\\(\\) ]";
            String[] formats = outputFormat.split("\\|");

            for (String f : formats) {

                // For a "text{...}" wrapper, keeps what lies between the first '{' and the last
                // '}'.
                if (f.startsWith("text{")) {
                    f = f.substring(f.indexOf('{') + 1, f.lastIndexOf('}'));
                }

                StringBuilder quoteLessStr = new StringBuilder(f);

                // Text between apostrophes is literal, so it is dropped before the picture is
                // checked. Each apostrophe toggles canPut and is never kept.
                if (f.contains("'")) {
                    quoteLessStr = new StringBuilder("");
                    boolean canPut = true;
                    for (int i = 0; i < f.length(); i++) {
                        String temp = String.valueOf(f.charAt(i));
                        if (temp.equals("'")) {
                            canPut = !canPut;
                        }
                        if (canPut && !temp.equals("'")) {
                            quoteLessStr.append(temp);
                        }
                    }
                }
                String quoteLess = quoteLessStr.toString();

                // checks for correctness of patterns
                if ((quoteLess.matches(formatPattern))) {

                    // Separators are removed from both sides so that only placeholders are
                    // compared, one for one, with data characters.
                    String dataNoSpecial = userData.replaceAll(specialPattern, "");
                    String regexNoSpecial = quoteLess.replaceAll(specialPattern, "");

                    //converts from string to regular expression string
                    regexNoSpecial = regexNoSpecial.replaceAll("X", ".{1}").replaceAll("A", "[A-Za-z]{1}").replaceAll("9", "\\\\d{1}")
                            .replaceAll("O", "\\\\w{1}").replaceAll("0", "\\\\w{1}");
                    // Each placeholder must match exactly one data character: A a letter, 9 a
                    // digit, O or 0 a word character, X any character.
                    if (dataNoSpecial.matches(regexNoSpecial)) {

                        StringBuilder sb = new StringBuilder();
                        int count = 0;
                        boolean canPut = true;

                        //Restores the formatting excluding formations starting and ending with (')
                        for (int z = 0; z < f.length(); z++) {
                            String s = String.valueOf(f.charAt(z));

                            if (s.equals("'")) {
                                canPut = !canPut;
                            }

                            // Each alphanumeric picture character outside quotes consumes the next
                            // data character in order. Separators and quoted text are copied as
                            // they stand. Example: picture "999-999" with "123456" gives
                            // "123-456".
                            if (s.matches(matchPattern) && canPut) {
                                s = String.valueOf(dataNoSpecial.charAt(count));
                                count++;
                            }
                            sb.append(s);
                        }

                        // Apostrophes copied during the walk are dropped here.
                        return sb.toString().replaceAll("'", "");
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return userData;
    }

    /**
     * Returns userData unchanged when it is not a number, when a picture holds unsupported
     * characters, or when anything throws.
     */
    public static String getFormattedNumeric(String outputFormat, String userData) {
        if (userData == null || userData.isEmpty()) {
            // For empty data, returns the quoted text of a null picture. The +6 skips "null{" and
            // the opening apostrophe, so "null{'n/a'}|num{z9}" yields "n/a". Otherwise the null or
            // empty input is returned.
            if (outputFormat.startsWith("null{") && outputFormat.indexOf("'}") > 0) {
                return outputFormat.substring(outputFormat.indexOf("null{") + 6, outputFormat.indexOf("'}"));
            }
            return userData;
        }

        try {
            // Non-numeric data throws here and ends in the fallback to userData.
            double userDouble = Double.parseDouble(userData);

            //by default the two cases "null{" and "num{" have identical numeric formats
            ArrayList<String> chunkList = new ArrayList<>();
            ArrayList<Boolean> expList = new ArrayList<>();

            if (outputFormat.startsWith("null{")) {
                // Keeps everything after the first '|', the picture that follows the null clause.
                outputFormat = outputFormat.substring(outputFormat.indexOf('|') + 1);

            }
            if (outputFormat.startsWith("num{")) {
                // Takes the text between "num{" and the last '}'.
                outputFormat = outputFormat.substring(4, outputFormat.lastIndexOf('}'));

            }

            if (!outputFormat.contains("'")) {
                chunkList.add(outputFormat);
                expList.add(true);

            } else {
                String temp = "";

                // Splits the picture into chunks: unquoted text is a numeric picture (true),
                // quoted text is a literal (false). A quote at index 0 just opens a literal.
                // Example: "zzz9.99' USD'" becomes "zzz9.99" (true) and " USD" (false).
                for (int z = 0; z < outputFormat.length(); z++) {

                    if (String.valueOf(outputFormat.charAt(z)).equals("'")) {

                        if (temp.contains("'") && z != 0) {

                            if (temp.startsWith("'")) {
                                chunkList.add(temp.replace("'", ""));
                                expList.add(false);
                                temp = "";
                            } else {
                                //case characters before quote
                                chunkList.add(temp.substring(0, temp.indexOf('\'')));
                                expList.add(true);
                                //case characters after quote
                                chunkList.add(temp.substring(temp.indexOf('\'') + 1));
                                expList.add(false);
                                temp = "";
                            }

                        } else {
                            temp += outputFormat.charAt(z);
                        }
                    } else {
                        temp += outputFormat.charAt(z);
                    }
                }

                // Text left after the last closing quote is treated as a picture. An unclosed
                // quote leaves an apostrophe in it, which fails the character check and returns
                // userData.
                if (!temp.isEmpty()) {
                    chunkList.add(temp);
                    expList.add(true);
                }
            }

            StringBuilder fullString = new StringBuilder("");

            for (int z = 0; z < chunkList.size(); z++) {
                String toBeFormat = chunkList.get(z);

                if (expList.get(z)) {

                    // A single picture chunk with characters outside $ z Z 9 8 , . S s abandons
                    // formatting for the whole value.
                    if (!toBeFormat.matches("[$zZ98,.Ss]+")) {
                        return userData;
                    }

                    //Format double to formatted string
                    toBeFormat = toBeFormat.replace("9", "0").replace("Z", "#").replace("z", "#");
                    // Here 9 has become a required digit 0, and z or Z an optional digit #.
                    DecimalFormat dFormat = new DecimalFormat(toBeFormat);
                    // Truncates toward zero instead of rounding: 12.349 with "###0.00" gives
                    // "12.34", so the example above yields "12.34 USD".
                    dFormat.setRoundingMode(RoundingMode.DOWN);
                    toBeFormat = dFormat.format(userDouble);
                    // Any currency sign the pattern produces is removed from the output.
                    toBeFormat = toBeFormat.replace("$", "");
                }

                fullString.append(toBeFormat);
            }

            return fullString.toString();
        } catch (Exception e) {
            //ignore
        }
        return userData;
    }

    /*
     * returns date string in proper format
     * @param: outputFormat normalized version of proper format
     * @param: userData unformatted date string
     */
    public static String getFormattedDateTime(String outputFormat, String userData) {

        //maps the standard date styles to patterns
        if (outputFormat.equals("date.default{}")) {
            // Named styles must match exactly, empty braces included. Default and medium share one
            // pattern.
            outputFormat = "dd MMM yyyy";
        } else if (outputFormat.equals("date.short{}")) {
            outputFormat = "dd/MM/yy";
        } else if (outputFormat.equals("date.medium{}")) {
            outputFormat = "dd MMM yyyy";
        } else if (outputFormat.equals("date.long{}")) {
            outputFormat = "dd MMMM yyyy";
        } else if (outputFormat.equals("date.full{}")) {
            outputFormat = "EEEE, dd MMMM yyyy";
        } else {
            //allows for other types of formats that conform to pattern definition
            outputFormat = outputFormat.replaceAll("Y", "y"); //needed for yearOfEra
            outputFormat = outputFormat.replaceAll("D", "d"); //needed dayOfMonth
        }

        // Input is year-month-day. A '/' anywhere selects the slash form; otherwise dashes are
        // expected.
        String inputFormat = "yyyy-MM-dd";

        if (userData.contains("/")) {
            inputFormat = "yyyy/MM/dd";

        }

        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing (month 13 parses as January of the next year). Month and weekday names come from
        // the default locale.
        SimpleDateFormat fromUser = new SimpleDateFormat(inputFormat);

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(outputFormat);
            // Unparseable data or an invalid pattern falls through to returning userData
            // unchanged. A fresh formatter per call means none is shared between threads.
            return formatter.format(fromUser.parse(userData));
        } catch (Exception e) {
            //ignore
        }

        return userData;
    }

    /*
     * returns date string in proper format
     * @param: input input format (not used)
     * @param: output output format, with 'date' and braces stripped before use
     * @param: userData unformatted date string
     */
    public static String getFormattedDateTime(String input, String output, String userData) {


        // input is ignored.
        String outputFormat = output;


        // Removes "date" and all braces anywhere in the string. "date{YYYY-MM-DD}" becomes
        // "YYYY-MM-DD" and then "yyyy-MM-dd"; "date.short{}" becomes ".short".
        outputFormat = outputFormat.replaceAll("date", "");
        outputFormat = outputFormat.replaceAll("\\{", "");
        outputFormat = outputFormat.replaceAll("\\}", "");

        if (outputFormat.equals(".default")) {
            outputFormat = "dd MMM yyyy";
        } else if (outputFormat.equals(".short")) {
            outputFormat = "dd/MM/yy";
        } else if (outputFormat.equals(".medium")) {
            outputFormat = "dd MMM yyyy";
        } else if (outputFormat.equals(".long")) {
            outputFormat = "dd MMMM yyyy";
        } else if (outputFormat.equals(".full")) {
            outputFormat = "EEEE, dd MMMM yyyy";
        } else {
            //allows for other types of formats that conform to pattern definition
            outputFormat = outputFormat.replaceAll("Y", "y"); //needed for yearOfEra
            outputFormat = outputFormat.replaceAll("D", "d"); //needed dayOfMonth
        }

        String inputFormat;

        //choose the input pattern by the separator used in the user data
        if (userData.contains("-")) {
            // Unlike the two-argument overload, data with neither separator is tried against the
            // slash form here.
            inputFormat = "yyyy-MM-dd";
        } else {
            inputFormat = "yyyy/MM/dd";
        }

        try {

            SimpleDateFormat fromUser = new SimpleDateFormat(inputFormat);
            SimpleDateFormat formatter = new SimpleDateFormat(outputFormat);
            // Any parse or pattern failure returns userData unchanged.
            return formatter.format(fromUser.parse(userData));

        } catch (Exception e) {
            //ignore
        }

        return userData;

    }
}
