/*
 * Immutable value shared by SoundCatalog and SoundBoxRepo: the public constructor used picks the
 * source, so callers tell the kinds apart by filePath being null, and type decides whether lists
 * show it as music or effect.
 */
package com.dravoria;

/**
 * 一个音频项：可能是内置资源（rawResId）或下载音盒里的文件（filePath）。
 */
public class SoundItem {
    /** type 取值。 */
    public static final int TYPE_SFX   = 0;   // 音效
    public static final int TYPE_MUSIC = 1;   // 音乐

    public final int rawResId;        // 内置资源 id；下载项为 0
    public final String filePath;     // 下载音盒文件的绝对路径；内置项为 null
    public final String displayName;  // 展示用名字（去掉前缀）
    public final String key;          // 文件名（不带扩展名）
    /** 0 = 音效, 1 = 音乐。 */
    public final int type;

    /** 内置项（raw 资源）。 */
    public SoundItem(String key, String displayName, int rawResId, int type) {
        this(key, displayName, rawResId, type, null);
    }

    /** 下载项（本地文件路径）。 */
    public SoundItem(String key, String displayName, String filePath, int type) {
        this(key, displayName, 0, type, filePath);
    }

    /**
     * Both public constructors funnel here, so each field is set in one place.
     */
    SoundItem(String key, String displayName, int rawResId, int type, String filePath) {
        this.key = key;
        this.displayName = displayName;
        this.rawResId = rawResId;
        this.type = type;
        this.filePath = filePath;
    }
}
