package mibelio.chatapplib.tool;

import mibelio.chatapplib.data.Preferences;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Restriction {

	private static final String [] wordList = {"えっち", "エッチ", "エチ", "ちんこ", "チンコ", "援交", "セフレ", "せふれ", "まんこ", "マンコ", "ムラムラ", "むらむら", "風俗", "ふうぞく", "ふぞく", "セックス", "裸", "はだか", "ハダカ", "オナニー", "バカ", "ばか", "sex", "s.ex", "s.e.x", "se.x", "fuck", "prostitute", "stupid", "slut", "bitch", "terrorism", "shut up", "garbage", "disgust", "naked", "おなにー", "おっぱい", "オッパイ", "アナル", "エロ", "中出し", "なかだし", "中だし", "ナカダシ", "섹스", "子宮", "削除", "てめえ", "てめぇ", "テメェ", "憎しみ", "恨み", "悪徳業者", "死体", "膣臭い", "Θ", "Λ", "中傷", "Φ", "Σ", "悪口", "ブロック", "死ね", "殺し", "傷つ", "抹殺", "植民地", "沈没", "歪曲", "精神病", "反日", "断絶", "精神病", "犯罪者", "野郎", "変態", "죽였", "젠장", "씨발", "병신", "엿먹어", "미친놈", "미친년", "걸레같은 년", "꺼저", "씹새끼", "지랄", "시발라마", "일본제국주", "섹스", "http://"};

	/**
	 * 60 * 10 * 1000 = 600000 ms, i.e. ten minutes between accepted posts.
	 */
	private static final int MINIMAL_TIME = 60 * 10 * 1000;

	private static String simpleString(String original){
		// Lower-cases the text and drops ASCII and full-width spaces, so spaced-out writing such
		// as "s e x" still matches a listed word.
		return original.toLowerCase().replace(" ", "").replace("　", "");
	}

	// Returns true when the text must be rejected: written all in upper case or containing a listed word.
	public static boolean isAccepted(String text) {
		if(StringUtils.isAllUpperCase(text)) return true;
		text = simpleString(text);
		// Each list word is normalized the same way before the substring test.
		for(String word: wordList) if(text.contains(simpleString(word))) return true;
		return false;
	}

	// Returns true while less than MINIMAL_TIME has passed since the stored date, otherwise stores the current time.
	public static boolean checkDate() {
		long currentTime = new Date().getTime();
		// lastDate only moves forward when a check passes, so blocked attempts do not extend the
		// wait.
		if(currentTime-Preferences.lastDate < MINIMAL_TIME) {
			return true;
		} else {
			Preferences.lastDate = currentTime;
			return false;
		}
	}
}
