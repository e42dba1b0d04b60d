/*
 * Holds a report item's option values as a key-to-string map beside the values it was loaded with,
 * so that edits can be detected and stored. Subclasses write through put, and clear empties only
 * the current map. getOptionValues turns both maps into OptionValue rows for one task, report and
 * item. After either constructor the Comment key is in the initial map, so isChanged treats a
 * missing comment and an empty one as equal.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.db.OptionValue;

public abstract class AbstractOption implements OptionValues {

    // Comment は保存されていなくても空文字列を初期値として扱う。
    private final Map<String, String> mInitialValues = new HashMap<String, String>();
    private final Map<String, String> mValues;

    public AbstractOption() {
        mInitialValues.put(Key.COMMENT.getKey(), "");
        mValues = new HashMap<String, String>();
    }

    /**
     * mValues is copied before the empty Comment default is added, so a comment that was never
     * stored is absent from the current values but present in the baseline.
     */
    public AbstractOption(final List<OptionValue> values) {
        for (OptionValue v : values) {
            mInitialValues.put(v.getName(), v.getValue());
        }
        mValues = new HashMap<String, String>(mInitialValues);

        if (!mInitialValues.containsKey(Key.COMMENT.getKey())) {
            mInitialValues.put(Key.COMMENT.getKey(), "");
        }
    }

    public void clear() {
        mValues.clear();
    }

    protected abstract Key[] keys();

    /**
     * Current values come first. Then each baseline key missing from the current map (for example
     * after clear) is added with its initial value and the extra true flag.
     */
    public List<OptionValue> getOptionValues(final String taskId,
            final String reportId, final String itemId) {
        List<OptionValue> result = new ArrayList<OptionValue>(mValues.size());

        for (Map.Entry<String, String> e : mValues.entrySet()) {
            result.add(new OptionValue(e.getKey(), e.getValue(),
                    taskId, reportId, itemId));
        }

        // 現在の値に無い初期値は最後の引数を true として追加する
        for (Map.Entry<String, String> e : mInitialValues.entrySet()) {
            boolean found = false;

            for (String k : mValues.keySet()) {
                if (e.getKey().equals(k)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                result.add(new OptionValue(e.getKey(), e.getValue(),
                        taskId, reportId, itemId, true));
            }
        }

        return result;
    }

    protected void put(final String key, final String value) {
        mValues.put(key, value);
    }

    @Override
    public Map<String, String> getValues() {
        // Returns the live map, not a copy, so edits made through it change what isChanged and
        // getOptionValues see.
        return mValues;
    }

    @Override
    public boolean isChanged() {
        // 現在の値を mInitialValues と同じ形式（Comment が無ければ空文字列）にして比較する。
        Map<String, String> currentValues = new HashMap<String, String>(mValues);
        if (!currentValues.containsKey(Key.COMMENT.getKey())){
            currentValues.put(Key.COMMENT.getKey(), "");
        }

        // Example: loaded with only Time, the baseline is {Time, Comment=""}. The current {Time}
        // becomes {Time, Comment=""} and compares equal, so nothing counts as changed.
        return !mInitialValues.equals(currentValues);
    }

}
