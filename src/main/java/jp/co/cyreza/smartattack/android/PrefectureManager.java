/*
 * Maps prefecture codes 0 to 47 and localized prefecture names to Prefecture entries held in one
 * lazily built static list. Each public lookup first builds the list when it is null or empty, so
 * the Context passed to that first call is the one every entry keeps for resolving its name.
 * Entries are added in ascending code order, which lets a code be used directly as a list index. A
 * Prefecture stores only a string-resource name and resolves its display text from resources on
 * every getName call.
 */
package jp.co.cyreza.smartattack.android;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * 都道府県管理マネージャー
 *
 */
public class PrefectureManager {

	/**
	 * Shared by both lookups; index i holds the entry whose code is i, as long as
	 * createPrefectureList keeps adding in ascending code order.
	 */
	private static List<Prefecture> mPrefectures = null;

	/**
	 * 都道府県名より、都道府県情報を取得する
	 * @param context
	 * @param name
	 * @return
	 */
	public static Prefecture getPrefectureByName(Context context, String name) {
		// 都道府県リストが未生成の場合は、都道府県リストを生成する
		if (mPrefectures == null || mPrefectures.isEmpty()) {
			createPrefectureList(context);
		}
		// Linear scan comparing each entry's localized name, so every comparison performs a
		// resource lookup; a null name, or a name in a language other than the current resources,
		// matches nothing and yields null.
		for (Prefecture pr : mPrefectures) {
			if (pr.getName().equals(name)) {
				return pr;
			}
		}
		return null;
	}

	/**
	 * 都道府県コードより、都道府県情報を取得する
	 * @param context
	 * @param code
	 * @return
	 */
	public static Prefecture getPrefectureByCode(Context context, int code) {
		// 都道府県リストが未生成の場合は、都道府県リストを生成する
		if (mPrefectures == null || mPrefectures.isEmpty()) {
			createPrefectureList(context);
		}
		// 不正な都道府県コードの場合はnullを返す
		if (code < 0 || code > 47 || mPrefectures.size() <= code) {
			return null;
		}
		return mPrefectures.get(code);
	}

	/**
	 * 都道府県リストを初期化および生成する
	 * @param context
	 */
	private static void createPrefectureList(Context context) {
		// Prefecture is a non-static inner class, so the mgr.new Prefecture calls need an
		// enclosing PrefectureManager instance; that instance holds no state of its own.
		PrefectureManager mgr = new PrefectureManager();
		// A fresh list replaces any previous one, and the order of the add calls below is what
		// makes index equal code.
		mPrefectures = new ArrayList<Prefecture>();
		mPrefectures.add(mgr.new Prefecture(context, 0, "prefectures_unknown"));
	    mPrefectures.add(mgr.new Prefecture(context, 1, "prefectures_hokkaido"));
	    mPrefectures.add(mgr.new Prefecture(context, 2, "prefectures_aomori"));
	    mPrefectures.add(mgr.new Prefecture(context, 3, "prefectures_iwate"));
	    mPrefectures.add(mgr.new Prefecture(context, 4, "prefectures_miyagi"));
	    mPrefectures.add(mgr.new Prefecture(context, 5, "prefectures_akita"));
	    mPrefectures.add(mgr.new Prefecture(context, 6, "prefectures_yamagata"));
	    mPrefectures.add(mgr.new Prefecture(context, 7, "prefectures_fukushima"));
	    mPrefectures.add(mgr.new Prefecture(context, 8, "prefectures_ibaraki"));
	    mPrefectures.add(mgr.new Prefecture(context, 9, "prefectures_tochigi"));
	    mPrefectures.add(mgr.new Prefecture(context, 10, "prefectures_gunma"));
	    mPrefectures.add(mgr.new Prefecture(context, 11, "prefectures_saitama"));
	    mPrefectures.add(mgr.new Prefecture(context, 12, "prefectures_chiba"));
	    mPrefectures.add(mgr.new Prefecture(context, 13, "prefectures_tokyo"));
	    mPrefectures.add(mgr.new Prefecture(context, 14, "prefectures_kanagawa"));
	    mPrefectures.add(mgr.new Prefecture(context, 15, "prefectures_niigata"));
	    mPrefectures.add(mgr.new Prefecture(context, 16, "prefectures_toyama"));
	    mPrefectures.add(mgr.new Prefecture(context, 17, "prefectures_ishikawa"));
	    mPrefectures.add(mgr.new Prefecture(context, 18, "prefectures_fukui"));
	    mPrefectures.add(mgr.new Prefecture(context, 19, "prefectures_yamanashi"));
	    mPrefectures.add(mgr.new Prefecture(context, 20, "prefectures_nagano"));
	    mPrefectures.add(mgr.new Prefecture(context, 21, "prefectures_gifu"));
	    mPrefectures.add(mgr.new Prefecture(context, 22, "prefectures_shizuoka"));
	    mPrefectures.add(mgr.new Prefecture(context, 23, "prefectures_aichi"));
	    mPrefectures.add(mgr.new Prefecture(context, 24, "prefectures_mie"));
	    mPrefectures.add(mgr.new Prefecture(context, 25, "prefectures_shiga"));
	    mPrefectures.add(mgr.new Prefecture(context, 26, "prefectures_kyoto"));
	    mPrefectures.add(mgr.new Prefecture(context, 27, "prefectures_osaka"));
	    mPrefectures.add(mgr.new Prefecture(context, 28, "prefectures_hyogo"));
	    mPrefectures.add(mgr.new Prefecture(context, 29, "prefectures_nara"));
	    mPrefectures.add(mgr.new Prefecture(context, 30, "prefectures_wakayama"));
	    mPrefectures.add(mgr.new Prefecture(context, 31, "prefectures_tottori"));
	    mPrefectures.add(mgr.new Prefecture(context, 32, "prefectures_shimane"));
	    mPrefectures.add(mgr.new Prefecture(context, 33, "prefectures_okayama"));
	    mPrefectures.add(mgr.new Prefecture(context, 34, "prefectures_hiroshima"));
	    mPrefectures.add(mgr.new Prefecture(context, 35, "prefectures_yamaguchi"));
	    mPrefectures.add(mgr.new Prefecture(context, 36, "prefectures_tokushima"));
	    mPrefectures.add(mgr.new Prefecture(context, 37, "prefectures_kagawa"));
	    mPrefectures.add(mgr.new Prefecture(context, 38, "prefectures_ehime"));
	    mPrefectures.add(mgr.new Prefecture(context, 39, "prefectures_kochi"));
	    mPrefectures.add(mgr.new Prefecture(context, 40, "prefectures_fukuoka"));
	    mPrefectures.add(mgr.new Prefecture(context, 41, "prefectures_saga"));
	    mPrefectures.add(mgr.new Prefecture(context, 42, "prefectures_nagasaki"));
	    mPrefectures.add(mgr.new Prefecture(context, 43, "prefectures_kumamoto"));
	    mPrefectures.add(mgr.new Prefecture(context, 44, "prefectures_oita"));
	    mPrefectures.add(mgr.new Prefecture(context, 45, "prefectures_miyazaki"));
	    mPrefectures.add(mgr.new Prefecture(context, 46, "prefectures_kagoshima"));
	    mPrefectures.add(mgr.new Prefecture(context, 47, "prefectures_okinawa"));
	}

	/**
	 * 都道府県クラス
	 *
	 */
	public class Prefecture {

	    private final Context mContext;
	    private final int mCode;
	    private final String mResource;

	    /**
	     * resource must be the name of a string resource in the app package; it is not resolved
	     * until getName is called.
	     */
	    public Prefecture(Context context, int code, String resource) {
	        mContext = context;
	        mCode = code;
	        mResource = resource;
	    }

	    public int getCode() {
	        return mCode;
	    }

	    public String getName() {
	        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
	        // throws Resources.NotFoundException, so a wrong resource name fails at lookup time
	        // rather than at construction.
	        Resources r = mContext.getResources();
	        int id = r.getIdentifier(mResource, "string", mContext.getPackageName());
	        return r.getString(id);
	    }

	    @Override
	    public String toString() {
	        // Returning the localized name lets widgets that display items through toString show
	        // the prefecture directly.
	        return getName();
	    }
	}

}
