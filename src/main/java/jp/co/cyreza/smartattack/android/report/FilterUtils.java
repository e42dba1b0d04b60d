/*
 * Android InputFilters for report text fields, chosen by item type in getFilter, plus a line
 * limiter and formatNumber, which tidies a numeric field after editing. The three character-class
 * filters share MyFilter. MyFilter keeps the longest allowed prefix of the inserted text and
 * passes it to a per-filter post-step; only the numeric post-step trims it further. For an
 * InputFilter, returning null keeps the insertion as typed, and returning a sequence replaces it.
 */
package jp.co.cyreza.smartattack.android.report;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;

import jp.co.cyreza.smartattack.android.db.ReportItem;

public final class FilterUtils {

    /**
     * Allows printable ASCII (0x20 to 0x7E) and CR or LF; the post-step returns the accepted
     * prefix unchanged.
     */
    public static final InputFilter FILTER_ALPHANUMERIC
        = new MyFilter(new Filter() {

            @Override
            public boolean allowed(char ch, CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                return isNewLine(ch) || isPrintable(ch);
            }

            @Override
            public CharSequence filter(CharSequence source, Spanned dest, int dstart,
                    int dend) {
                return source;
            }

        });

    /**
     * Allows digits, either sign, point, comma and line breaks in any position, with no count or
     * order rules.
     */
    static final InputFilter FILTER_NUMERICSTRING
        = new MyFilter(new Filter() {
            @Override
            public boolean allowed(char ch, CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                return isNewLine(ch)
                    || isSign(ch) || ch == '.' || ch == ','
                    || isDigit(ch);
            }

            @Override
            public CharSequence filter(CharSequence source, Spanned dest, int dstart,
                    int dend) {
                return source;
            }
        });

    /**
     * Allows at most one point, a minus only at the start of the field, and caps the digits after
     * the point at five.
     */
    static final InputFilter FILTER_NUMERIC
        = new MyFilter(new Filter() {
            @Override
            public boolean allowed(char ch, CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                // Inside this callback, source from start to end is the text of this insertion
                // already accepted before ch.
                if (isDigit(ch)) {
                    // 数字の時
                    if (hasDecimalPoint(source, start, end)) {
                        // 小数点以下の時は桁数判定しない
                        return true;
                    }
                    // A digit right after an inserted "0" or "-0" is refused; for example, pasting
                    // "05" keeps only "0".
                    final String temp = source.subSequence(start, end).toString();
                    final boolean ng = temp.matches("^-?0$");
                    return !ng;
                } else if (ch == '-') {
                    // A minus is accepted only as the first inserted character at the very start
                    // of the field, and only if the field has no sign yet; typing '-' before "12"
                    // gives "-12".
                    return (end == 0 && dstart == 0 && !hasSign(dest, dstart, dend));
                } else if (ch == '.') {
                    // A point is refused if one was already inserted earlier in this insertion, or
                    // if one appears anywhere in the text kept on either side of the replaced
                    // range.
                    return (!hasDecimalPoint(source, start, end))
                            && (!hasDecimalPoint(dest, 0, dstart))
                            && (!hasDecimalPoint(dest, dend, dest.length()));
                } else {
                    return false;
                }
            }

            @Override
            public CharSequence filter(CharSequence source, Spanned dest, int dstart,
                    int dend) {
                // Defaults to keeping the whole accepted prefix; the branches below may shorten
                // it.
                int lengthAfterInsertion = source.length();

                // 挿入位置より前の部分
                final String forward = String.valueOf(dest.subSequence(0, dstart));
                // Example: with the field "0" and the cursor after it, typing 7 is dropped but
                // typing . is kept.
                if (forward.matches("^-?0$") && source.length() > 0 && source.charAt(0) != '.') {
                    // 0からはじまる数値は受け付けない
                    return "";
                }
                // 挿入位置より後ろの部分
                final CharSequence backwardFragment = dest.subSequence(dend, dest.length());

                final int indexOfDest = forward.indexOf('.');
                final int indexOfSource = String.valueOf(source).indexOf('.');

                if (indexOfDest < 0) {
                    // 挿入位置より前に小数点が無い場合
                    if (indexOfSource >= 0) {
                        // Example: with no point in front, inserting "12.3456789" (point at index
                        // 2) before an empty tail gives 5+2-0+1 = 8, which keeps "12.34567".
                        lengthAfterInsertion = 5 + indexOfSource - backwardFragment.length()
                                + 1;
                    } // else noop
                } else {
                    // 小数部の編集
                    final int remainedPossibleLength = 5
                            - (forward.length() - indexOfDest - 1 + backwardFragment.length());

                    // Example: with forward "1.23" (point at 1) and tail "4", 5 - (4-1-1 + 1) = 2,
                    // so at most two more digits go in.
                    lengthAfterInsertion = remainedPossibleLength;
                }

                final int adjustedLength = Math.min(source.length(), lengthAfterInsertion);
                // Goes negative when the digits already after the point plus the tail exceed five;
                // the insertion is then dropped entirely.
                if (adjustedLength < 0) {
                    return "";
                }
                final CharSequence adjustedSource = source.subSequence(0, adjustedLength);
                return adjustedSource;
            }

            // When the insertion is not at the start, checks the field's first character;
            // otherwise checks the character just after the replaced range.
            private boolean hasSign(final Spanned dest, final int dstart, final int dend) {
                if (dstart > 0) {
                    return isSign(dest.charAt(0));
                } else if (dend < dest.length()) {
                    return isSign(dest.charAt(dend));
                } else {
                    return false;
                }
            }

            private boolean hasDecimalPoint(final CharSequence source, final int start, final int end) {
                final String cand = String.valueOf(source.subSequence(start, end));
                return cand.contains(".");
            }
        });

    /**
     * Cuts the insertion at its first CR or LF and keeps only what comes before it; text without
     * line breaks passes unchanged.
     */
    public static InputFilter FILTER_SINGLE_LINE = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            if (start != end) {
                for (int i = start; i < end; i++) {
                    final char ch = source.charAt(i);
                    if (isNewLine(ch)) {
                        return source.subSequence(start, i);
                    }
                }
                return null;
            } else {
                return null;
            }
        }

    };

    /**
     * AEE and AEN get the printable filter, ANN the numeric-string filter and NNN the strict
     * numeric filter; any other type yields null.
     */
    static InputFilter getFilter(final ReportItem.Type type) {
        if (type == ReportItem.KnownType.AEE
            || type == ReportItem.KnownType.AEN) {
            return FILTER_ALPHANUMERIC;
        } else if (type == ReportItem.KnownType.ANN) {
            return FILTER_NUMERICSTRING;
        } else if (type == ReportItem.KnownType.NNN) {
            return FILTER_NUMERIC;
        } else {
            return null;
        }
    }

    static InputFilter newMultilineFilter(final long maxLines) {
        return new InputFilter() {
            // limit is the number of breaks the text may already hold before a new one is refused.
            // With maxLines 3 it is 1, so a field with one break (two lines) may take another, but
            // one with two breaks may not.
            private final long limit = maxLines - 2;
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                if (start != end) {
                    for (int i = start; i < end; i++) {
                        final char ch = source.charAt(i);
                        if (isNewLine(ch)) {
                            // A negative limit (maxLines below 2) cuts at every break. Otherwise
                            // the insertion is cut before the first break that would push the text
                            // past maxLines lines.
                            if (limit < 0 || tooManyLine(source, start, i, dest, dstart, dend)) {
                                return source.subSequence(start, i);
                            }
                        }
                    }
                    return null;
                } else {
                    return null;
                }
            }

            private boolean tooManyLine(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                // Counts breaks already in the insertion before this one, plus those in the kept
                // text on either side of the replaced range.
                return countLine(source, start, end) + countLine(dest, 0, dstart) + countLine(dest, dend, dest.length())
                        > limit;
            }

        };
    }

    private static int countLine(CharSequence source, final int start, final int end) {
        int result = 0;
        for (int i = start; i < end; i++) {
            final char ch = source.charAt(i);
            if (isNewLine(ch)) {
                result++;
            }
        }
        return result;
    }

    /* テキスト変更後の数値を整形して表示する      */
    static void formatNumber(final Editable edit) {
        if (edit.length() == 0) return;

        // Trailing zeros after a point are removed first, so "1.500" becomes "1.5".
        final int decimalIndex = String.valueOf(edit).indexOf('.');
        if (decimalIndex >= 0) {
            int cntDelete = 0;
            int i = edit.length() - 1;
            while (i > decimalIndex && edit.charAt(i) == '0') {
                cntDelete++;
                i--;
            }
            if (cntDelete > 0) {
                edit.delete(edit.length() - cntDelete, edit.length());
            }
        } // else noop

        // A trailing point is then dropped, so both "2." and "2.000" end as "2".
        if (edit.charAt(edit.length() - 1) == '.') {
            edit.delete(edit.length() - 1, edit.length());
        }

        // Repeatedly removes the first '0' when it starts the text or follows a sign, so "-007"
        // becomes "-7". It keeps a zero before a point ("00.5" becomes "0.5") and a zero that is
        // the last character ("0" stays).
        while (edit.length() > 0) {
            final int first = edit.toString().indexOf('0');
            if (first >= 0 && (first == 0 || isSign(edit.charAt(first - 1)))) {
                if (first < edit.length() - 1) {
                    if (edit.charAt(first + 1) == '.') {
                        // "0."の形は先頭「０」の削除処理をさせない
                        break;
                    }
                    // 先頭「０」、符号の直後「０」を削除する
                    edit.delete(first, first + 1);
                } else {
                    // 末尾の「０」は残す
                    break;
                }
            } else {
                // 削除対象がいないので抜ける
                break;
            }
        }

        // Puts a zero back before a bare point, so ".5" becomes "0.5" and "-.5" becomes "-0.5".
        final int firstDecimal = edit.toString().indexOf('.');
        if (firstDecimal == 0) {
            edit.insert(0, "0");
        } else if (firstDecimal == 1) {
            if (isSign(edit.charAt(0))) {
                edit.insert(1, "0");
            }
        } // else noop

        // A minus left on its own is cleared.
        if (edit.length() == 1 && edit.charAt(0) == '-') {
            edit.delete(0, 1);
        } else if (edit.length() == 2 && edit.equals("-.")) {
            edit.delete(0, 2);
        }
    }

    private static boolean isDigit(final char ch) {
        return ('0' <= ch && ch <= '9');
    }

    private static boolean isSign(final char ch) {
        return (ch == '-' || ch == '+');
    }

    /**
     * Printable ASCII only, so non-ASCII characters are refused by the alphanumeric filter.
     */
    private static boolean isPrintable(final char ch) {
        return (0x20 <= ch && ch < 0x7F);
    }

    /**
     * Only LF and CR count as line breaks, for both filtering and line counting.
     */
    private static boolean isNewLine(final char ch) {
        return (ch == 0x0A || ch == 0x0D);
    }

    /**
     * allowed sees each candidate character, with source, start and end bounding the characters of
     * the insertion already examined; filter post-processes the accepted prefix.
     */
    private static interface Filter {
        boolean allowed(final char ch, final CharSequence source, final int start, final int end
                , final Spanned dest, final int dstart, final int dend);
        CharSequence filter(final CharSequence source, final Spanned dest, final int dstart, final int dend);
    }

    private static final class MyFilter implements InputFilter {

        private final Filter mFilter;

        private MyFilter(final Filter filter) {
            mFilter = filter;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // An empty insertion, such as a pure deletion, passes through untouched.
            if (start == end) {
                return null;
            } else {
                final StringBuilder incoming = new StringBuilder();
                for (int i = start; i < end; i++) {
                    final char ch = source.charAt(i);
                    // Passes i as end, so the callback sees only the characters before ch; the
                    // first refused character stops the scan and drops it and everything after it.
                    if (mFilter.allowed(ch, source, start, i, dest, dstart, dend)) {
                        incoming.append(ch);
                    } else {
                        break;
                    }
                }
                // The post-step gets only the accepted prefix, as a new sequence starting at 0, so
                // spans from the original source are not carried over.
                return mFilter.filter(incoming, dest, dstart, dend);
            }
        }

    }
}
