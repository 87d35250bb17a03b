package com.selrelio.util;

/**
 * 语音录音的音量计。聊天以外的界面只留有它的字段，没有调用任何方法。
 */
public class SoundMeter {
}
