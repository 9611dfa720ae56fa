package com.epson.ilabel.tape;

/**
 * 
 * <h3>コンテナのフレーム要素を表すクラス</h3>
 *
 */
public class ContainerFrameItem extends FrameItem{
}
