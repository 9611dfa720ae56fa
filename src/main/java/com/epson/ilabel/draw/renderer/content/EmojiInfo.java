/*
 * Classifies the code points that follow a candidate first code point into a single emoji cluster.
 * The caller presets the EmojiType of the EmojiInfo it passes. getCodePointForEmojiWriting then
 * reads the following code points of text between start and end and rewrites the type, length and
 * nowPoint through setEmoji. The length is the number of code points the cluster spans. isEmoji is
 * true whenever that length is positive, so a NON result with length -1 is the only one reported
 * as not an emoji.
 */
package com.epson.ilabel.draw.renderer.content;

public class EmojiInfo {
    /**
     * Candidate kinds: the preset kind chooses which following code points are tested, and the
     * kind that matched is written back.
     */
    enum EmojiType{
        NON,
        NORMAL,
        SKIN,
        NationalFLAG,
        COMBO_EMOJI_3,
        COMBO_EMOJI_5,
        COMBO_EMOJI_6or8,
        COMBO_EMOJI_EYE
    }
    /**
     * With these defaults isEmoji and isFirstEmoji both return false until setEmoji stores a
     * positive length.
     */
    EmojiType emojiType = EmojiType.NON;
    int emojiLength = -1;
    /**
     * Holds the third argument of setEmoji. It equals the length on every match and is 0 on the
     * NON and downgraded COMBO_EMOJI_5 paths.
     */
    int nowPoint = -1;

    void setEmoji(EmojiType _emojiType, int emojiConst, int cnt){
        emojiType = _emojiType;
        emojiLength = emojiConst;
        nowPoint = cnt;
    }
    /**
     * Same test as isEmoji: a positive stored length.
     */
    public boolean isFirstEmoji(){
        return emojiLength > 0;
    }
    boolean isEmoji(){
        return emojiLength>0;
    }
    public EmojiType getEmojiType(){
        return emojiType;
    }


    /**
     * Works on the emojiInfo argument rather than this object and returns its isEmoji after the
     * update. Most non-matches fall back to NORMAL with length 1, so the first code point still
     * counts as a one-code-point emoji.
     */
    protected boolean getCodePointForEmojiWriting(EmojiInfo emojiInfo, String text, int start, int end){
        if (emojiInfo.getEmojiType() == EmojiType.NORMAL) {
            emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
            return emojiInfo.isEmoji();
        }
        // With at most one char from start there is nothing to combine, so every preset,
        // COMBO_EMOJI_3 included, becomes a one-code-point NORMAL.
        if (start + 1 >= end) {
            emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
            return emojiInfo.isEmoji();
        }
        if (emojiInfo.getEmojiType() == EmojiType.COMBO_EMOJI_EYE) {
            // More than eight chars from start are needed before four following code points are
            // read; otherwise the first code point stands alone.
            if (start + 8 >= end) {
                emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
                return emojiInfo.isEmoji();
            }
            int cpc_N1 = text.codePointAt(text.offsetByCodePoints(start, 1));
            int cpc_N2 = text.codePointAt(text.offsetByCodePoints(start, 2));
            int cpc_N3 = text.codePointAt(text.offsetByCodePoints(start, 3));
            int cpc_N4 = text.codePointAt(text.offsetByCodePoints(start, 4));

            // All four must match in order, e.g. first, FE0F, 200D, 1F5E8, FE0F gives length 5.
            if (cpc_N1 == 0xFE0F && cpc_N2 == 0x200D && cpc_N3 == 0x1F5E8 && cpc_N4 == 0xFE0F) {
                emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_EYE, 5, 5);
                return emojiInfo.isEmoji();
            } else {
                emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
                return emojiInfo.isEmoji();
            }
        }
        if (emojiInfo.getEmojiType() == EmojiType.COMBO_EMOJI_6or8) {
            // Too short for six to eight code points: downgrade to COMBO_EMOJI_5 so the block
            // below tests a five-code-point cluster.
            if (start + 10 >= end) {
                emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_5, 5, 0);
            } else {
                int cpc_N1 = text.codePointAt(text.offsetByCodePoints(start, 1));
                int cpc_N2 = text.codePointAt(text.offsetByCodePoints(start, 2));
                int cpc_N3 = text.codePointAt(text.offsetByCodePoints(start, 3));
                int cpc_N4 = text.codePointAt(text.offsetByCodePoints(start, 4));
                int cpc_N5 = text.codePointAt(text.offsetByCodePoints(start, 5));

                // The longest form is tried first so a shorter one cannot claim its prefix; the
                // offset test ensures the eighth code point starts before end before it is read.
                if (start + 14 <= end && text.offsetByCodePoints(start, 7) < end) {
                    int cpc_N6 = text.codePointAt(text.offsetByCodePoints(start, 6));
                    int cpc_N7 = text.codePointAt(text.offsetByCodePoints(start, 7));
                    if (cpc_N1 == 0x200D && cpc_N2 == 0x2764 && cpc_N3 == 0xFE0F && cpc_N4 == 0x200D && cpc_N5 == 0x1F48B && cpc_N6 == 0x200D && (cpc_N7 == 0x1F468 || cpc_N7 == 0x1F469)) {
                        emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_6or8, 8, 8);
                        return emojiInfo.isEmoji();
                    }
                }
                // Seven-code-point form; the offset test ensures the seventh code point starts
                // before end.
                if (start + 12 <= end && text.offsetByCodePoints(start, 6) < end) {
                    int cpc_N6 = text.codePointAt(text.offsetByCodePoints(start, 6));
                    //200D1F469200D1F467200D1F467
                    if (cpc_N1 == 0x200D && cpc_N2 == 0x1F469 && cpc_N3 == 0x200D && cpc_N4 == 0x1F467 && cpc_N5 == 0x200D && cpc_N6 == 0x1F467) {
                        emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_6or8, 7, 7);
                        return emojiInfo.isEmoji();
                    }
                }
                // Six-code-point form, reusing code points already read, e.g. first, 200D, 2764,
                // FE0F, 200D, 1F468 gives length 6.
                if (cpc_N1 == 0x200D && cpc_N2 == 0x2764 && cpc_N3 == 0xFE0F && cpc_N4 == 0x200D && (cpc_N5 == 0x1F468 || cpc_N5 == 0x1F469)) {
                    emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_6or8, 6, 6);
                    return emojiInfo.isEmoji();
                }

                // No longer form matched: switch to COMBO_EMOJI_5 without returning, so control
                // falls into the next block and retries.
                emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_5, 5, 0);
            }
        }
        if (emojiInfo.getEmojiType() == EmojiType.COMBO_EMOJI_5) {
            if (start + 8 >= end) {
                emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
                return emojiInfo.isEmoji();
            }
            int cpc_1 = text.codePointAt(text.offsetByCodePoints(start, 1));
            int cpc_2 = text.codePointAt(text.offsetByCodePoints(start, 2));
            int cpc_3 = text.codePointAt(text.offsetByCodePoints(start, 3));
            int cpc_4 = text.codePointAt(text.offsetByCodePoints(start, 4));
            // Both joined code points must come from the same four values, e.g. first, 200D,
            // 1F468, 200D, 1F467 gives length 5.
            if (cpc_1 == 0x200D && cpc_3 == 0x200D && (cpc_2 == 0x1F466 || cpc_2 == 0x1F467
                    || cpc_2 == 0x1F468 || cpc_2 == 0x1F469) && (cpc_4 == 0x1F466 || cpc_4 == 0x1F467 || cpc_4 == 0x1F468 || cpc_4 == 0x1F469)) {
                emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_5, 5, 5);
                return emojiInfo.isEmoji();
            }
            emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
            return emojiInfo.isEmoji();
        }
        if (emojiInfo.getEmojiType() == EmojiType.COMBO_EMOJI_3) {
            // Here code points are counted, not chars. A short or unmatched COMBO_EMOJI_3 becomes
            // NON and returns false instead of falling back to NORMAL.
            if (text.codePointCount(start, end) < 3) {
                emojiInfo.setEmoji(EmojiType.NON, -1, 0);
                return emojiInfo.isEmoji();
            }
            int cpc_1 = text.codePointAt(text.offsetByCodePoints(start, 1));
            int cpc_2 = text.codePointAt(text.offsetByCodePoints(start, 2));
            if (cpc_1 == 0xFE0F && cpc_2 == 0x20E3) {
                emojiInfo.setEmoji(EmojiType.COMBO_EMOJI_3, 3, 3);
                return emojiInfo.isEmoji();
            }
            emojiInfo.setEmoji(EmojiType.NON, -1, 0);
            return emojiInfo.isEmoji();
        }

        if (emojiInfo.getEmojiType() == EmojiType.NationalFLAG) {
            if (start + 2 >= end) {
                emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
                return emojiInfo.isEmoji();
            }
            int cpc_1 = text.codePointAt(text.offsetByCodePoints(start, 1));
            // A second code point in 0x1F1E6–0x1F1FF makes a two-code-point cluster.
            if (cpc_1 >= 0x1F1E6 && cpc_1 <= 0x1F1FF) {
                emojiInfo.setEmoji(EmojiType.NationalFLAG, 2, 2);
                return emojiInfo.isEmoji();
            }
            emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
            return emojiInfo.isEmoji();
        }
        if (emojiInfo.getEmojiType() == EmojiType.SKIN) {
            if (start + 2 >= end) {
                emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
                return emojiInfo.isEmoji();
            }
            int cpc_1 = text.codePointAt(text.offsetByCodePoints(start, 1));
            // A second code point in 0x1F3FB–0x1F3FF makes a two-code-point cluster, recorded with
            // type NationalFLAG.
            if (cpc_1 >= 0x1F3FB && cpc_1 <= 0x1F3FF) {
                emojiInfo.setEmoji(EmojiType.NationalFLAG, 2, 2);
                return emojiInfo.isEmoji();
            }
            emojiInfo.setEmoji(EmojiType.NORMAL, 1, 1);
            return emojiInfo.isEmoji();
        }
        // Only a preset NON reaches here, since every other type returns above, so the result is
        // false.
        emojiInfo.setEmoji(EmojiType.NON, -1, 0);
        return emojiInfo.isEmoji();

    }
}
