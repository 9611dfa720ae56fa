/*
 * Keeps one shared set of tape editing state for the app: the list of tapes, the tape being edited
 * with its position, a backup copy of the list, and three UI flags. Tapes enter through
 * addTapeObject, are read by index or as the live list, and can be replaced in place.
 * backupTapeList snapshots clones of every tape plus the current position into a separate list.
 * restoreTapeList later rebuilds the main list from that snapshot, so a backup must be taken
 * before restoring or calling getBackupTape.
 */
package com.epson.ilabel.tape;

import java.util.ArrayList;

public class TapeManager {
    // //////////////////////////////////////////////////////////////////
    // 変数定義
    // //////////////////////////////////////////////////////////////////
    /** テープ一覧 */
    private ArrayList<Tape> tapeList = new ArrayList<Tape>();
    /** テープ編集状態 */
    private Tape currenTape = null;
    /** 現在のテープ位置。初期値は0でとする */
    private int currentPosition;
    /** バックアップするためのテープリスト */
    private ArrayList<Tape> workList = new ArrayList<Tape>();
    /** バックアップ組みのテープ位置。初期値は0でとする */
    private int workPosition;

    private boolean bScrollPage = false;
    /** ダブルタップされているか否か */
    private boolean bDoubleTap = false;
    /** ダブルタップした直後か否か */
    private boolean bAfterDoubleTap = false;

    private TapeManager() {
    }

    /**
     * Holder idiom: the single instance is built when this nested class is first initialized,
     * which happens on the first getInstance call, and JVM class initialization makes sure only
     * one instance is created.
     */
    private static final class TapeManagerHolder {
        private static final TapeManager instance = new TapeManager();
    }

    public static TapeManager getInstance() {
        return TapeManagerHolder.instance;
    }

    /**
     *
     * 引数で受け取ったテープオブジェクトをテープリストに追加する.
     *
     * @param tapeObj TapeObject
     */
    public void addTapeObject(Tape tapeObj) {
        // Null is ignored, and a tape already present by equals is not added again, so repeated
        // adds keep one entry.
        if (tapeObj != null && !tapeList.contains(tapeObj)) {
            tapeList.add(tapeObj);
        }
    }

    /**
     * テープオブジェクトを管理するリストを取得する
     *
     * @return 生成したテープオブジェクトを管理するリスト
     */
    public ArrayList<Tape> getTapeList(){
        // Returns the manager's own list, not a copy, so callers that add or remove entries change
        // the manager's state directly.
        return tapeList;
    }

    /**
     * 現在編集しているテープ編集情報の設定
     *
     * @param tape 現在編集しているテープ編集情報
     */
    public void setCurrentTape(Tape tape) {
        currenTape = tape;
    }

    /**
     * 現在編集しているテープ編集情報の取得
     *
     * @return 現在編集しているテープ編集情報
     */
    public Tape getCurrentTape() {
        return currenTape;
    }

    /**
     * 指定位置のテープを取得する
     *
     * @param position 取得するテープの位置
     */
    public Tape getTape(int position){
        // ArrayList.get throws IndexOutOfBoundsException when position is negative or not below
        // getTapeCount.
        return tapeList.get(position);
    }

    public void saveAllTapeInfo() {
    }

    public void removeTapeInfo(Tape tape) {
    }

    /**
     * 全テープ情報のクリアする
     */
    public void removeAllTape() {
        // Only the list is emptied; the current tape, the current position and the backup list
        // keep their values.
        tapeList.clear();
    }

    /**
     * テープデータの数を返す
     * @return 現在、保持しているテープの数
     */
    public int getTapeCount(){
        return tapeList.size();
    }

    /**
     * 現在のテープ位置を返す
     * @return テープ位置
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * 現在のテープ位置を設定
     * @param aCurrentPosition テープ位置
     */
    public void setCurrentPosition(int aCurrentPosition) {
        currentPosition = aCurrentPosition;
    }

    /**
     * テープ情報を指定された位置のテープ情報と置き換える。
     * @param tape 置き換えるテープ情報
     * @param position 置き換える位置情報
     */
    public void replaceTape(Tape tape, int position){
        // ArrayList.set only overwrites an existing slot, so position must already be in range;
        // the list never grows here.
        tapeList.set(position, tape);
    }

    /**
     * テープリストの複製と現在位置をバックアップする
     */
    public void backupTapeList() {
        // The previous snapshot is dropped first so the backup holds exactly one entry per tape of
        // the current list.
        workList.clear();

        for (Tape tape : tapeList) {
            // Stores each tape's clone() result rather than the tape itself, keeping the backup
            // apart from the live list objects.
            workList.add(tape.clone());
        }
        workPosition = currentPosition;
    }

    /**
     * @return バックアップしたテープリスト
     */
    public ArrayList<Tape> getWorkList() {
        return workList;
    }

    /**
     * @return バックアップしたテープ位置
     */
    public int getWorkPosition() {
        return workPosition;
    }

    /**
     * @return バックアップしたテープ位置のテープ
     */
    public Tape getBackupTape() {
        return workList.get(workPosition);
    }

    /**
     * バックアップからテープリストと編集中のテープを復元する
     */
    public void restoreTapeList() {
        tapeList.clear();

        for (Tape tape : workList) {
            // The backup's own objects are re-added, not fresh clones, so after a restore the main
            // list and the work list share the same tape instances until the next backup.
            addTapeObject(tape);
        }

        // Guards the lookup: with an empty backup or an out-of-range position, the current tape is
        // left as it was. Only the current tape is set here; currentPosition keeps its value.
        if (workPosition < workList.size()) {
            setCurrentTape(workList.get(workPosition));
        }
    }

    /**
     * 二画面外時処理実行フラグを設定する.
     * @param bScrollFlg 二画面外時処理実行フラグ
     */
    public void setScrollFlg(boolean bScrollFlg) {
        bScrollPage = bScrollFlg;
    }

    /**
     * 二画面外処理フラグを取得する
     * @return 二画面外処理フラグ
     */
    public boolean getScrollFlg() {
        return bScrollPage;
    }

    /**
     * ダブルタップを実行されているか否かを設定する.
     * @param bDoubleTapFlg trueの場合、ダブルタップを実行されているを意味する
     *             falseの場合、ダブルタップを実行されていないを意味する
     */
    public void setDoubleTapFlg(boolean bDoubleTapFlg) {
        bDoubleTap = bDoubleTapFlg;
    }

    /**
     * ダブルタップを実行されているか否かを取得する.
     * @return trueの場合、ダブルタップを実行されているを意味する
     *         falseの場合、ダブルタップを実行されていないを意味する
     */
    public boolean getDoubleTapFlg() {
        return bDoubleTap;
    }

    /**
     * ダブルタップした直後か否を設定する.
     * @param bAfterDoubleTapFlg true：ダブルタップした直後
     */
    public void setAfterDoubleTapFlg(boolean bAfterDoubleTapFlg) {
        bAfterDoubleTap = bAfterDoubleTapFlg;
    }

    /**
     * ダブルタップした直後か否を取得する.
     * @return true：ダブルタップした直後
     */
    public boolean getAfterDoubleTapFlg() {
        return bAfterDoubleTap;
    }
}
