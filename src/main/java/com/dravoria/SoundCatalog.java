/*
 * Builds the built-in sound list by reflecting over the public fields of the generated
 * com.dravoria.R$raw class, turning each int field into a SoundItem carrying that resource id.
 * classify picks the type from the field-name prefix, and toDisplayName strips a known prefix and
 * looks the rest up in LABEL_MAP. Each loadSfx or loadMusic call rescans every field, filters by
 * type and sorts by display name.
 */
package com.dravoria;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 扫描 res/raw 下的所有音频资源。
 * 通过反射读到的 R.raw 字段名就是文件名（不含扩展名）：
 *   music_xxx / qu_xxx / bgm_xxx → 音乐
 *   其余一律按音效处理。
 */
public final class SoundCatalog {

    // 已知名称的中文映射
    private static final Map<String, String> LABEL_MAP = new HashMap<String, String>();
    static {
        // Keys are lowercased on insert and lookups lowercase too, so matching ignores case;
        // lookups use the name after its prefix is removed.
        put("chuangshiren", "成吉思鸡创始人");
        put("yingdaoli", "吃鸡才是硬道理");
        put("dakuaijirou", "大块肌肉");
        put("jibujian", "鸡部件");
        put("jilao_xiongdi", "基佬兄弟");
        put("jiushiwojige", "就是我鸡哥");
        put("qingxiangyong", "请享用成吉思鸡");
        put("qushi", "取食仅充腹中需");
        put("pinang", "冲着皮囊来的");
        put("linpian", "弄伤你的鳞片");
        put("real_man", "真正的 man");
        put("yidiandoudui", "一点都对");
        put("naiyou", "什么品牌奶油");
        put("shenmeyou", "这是什么油");
        put("yy", "成吉思鸡小曲");
    }

    private static void put(String key, String label) {
        LABEL_MAP.put(key.toLowerCase(Locale.US), label);
    }

    SoundCatalog() {}

    /** 所有非 music_/qu_/bgm_ 开头的音频。 */
    public static List<SoundItem> loadSfx() { return loadByType(SoundItem.TYPE_SFX); }

    /** 所有 music_/qu_/bgm_ 开头的音频。 */
    public static List<SoundItem> loadMusic() { return loadByType(SoundItem.TYPE_MUSIC); }

    private static List<SoundItem> loadByType(int type) {
        List<SoundItem> all = scanRaw();
        List<SoundItem> out = new ArrayList<SoundItem>();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).type == type) out.add(all.get(i));
        }
        Collections.sort(out, new ItemNameComparator());
        return out;
    }

    /** 反射扫库：通过字段名拿文件名，因为 R.raw 的字段名就是文件名本身。 */
    private static List<SoundItem> scanRaw() {
        List<SoundItem> out = new ArrayList<SoundItem>();
        Class<?> rawCls;
        Field[] fields;
        try {
            // If the class cannot be loaded, any Throwable, linkage errors included, yields an
            // empty list.
            rawCls = Class.forName("com.dravoria.R$raw");
            fields = rawCls.getFields();
        } catch (Throwable e) {
            // 读不到 R.raw 时返回空列表
            return out;
        }
        for (int i = 0; i < fields.length; i++) {
            String baseName = fields[i].getName();
            if (baseName == null) continue;
            int id;
            try {
                // getInt(null) reads the static int, the resource id; a field that is not an int
                // throws and is skipped.
                id = fields[i].getInt(null);
            } catch (Exception e) {
                continue;
            }
            out.add(new SoundItem(baseName, toDisplayName(baseName), id, classify(baseName)));
        }
        return out;
    }

    /** 区分音效与音乐，按前缀约定。 */
    private static int classify(String baseName) {
        String lc = baseName.toLowerCase(Locale.US);
        // sfx_ and jiyin_ names lose their prefix for display but stay effects; only these three
        // prefixes, in any case, mean music.
        if (lc.startsWith("music_") || lc.startsWith("qu_") || lc.startsWith("bgm_")) return SoundItem.TYPE_MUSIC;
        return SoundItem.TYPE_SFX;
    }

    private static String toDisplayName(String baseName) {
        // 先去掉类别前缀，剩余部分用原词或映射中文
        String core = baseName;
        String lc = baseName.toLowerCase(Locale.US);
        // The prefix test ignores case but the rest keeps its case: "qu_Real_Man" gives core
        // "Real_Man", which lowercases to a map key, while "sfx_big_drum" has no entry and shows
        // as "big drum".
        if (lc.startsWith("sfx_"))     core = baseName.substring(4);
        else if (lc.startsWith("jiyin_")) core = baseName.substring(6);
        else if (lc.startsWith("music_")) core = baseName.substring(6);
        else if (lc.startsWith("qu_"))    core = baseName.substring(3);
        else if (lc.startsWith("bgm_"))   core = baseName.substring(4);
        // 再用映射翻成中文，没有就用 core（下划线换成空格）
        String mapped = LABEL_MAP.get(core.toLowerCase(Locale.US));
        return mapped != null ? mapped : core.replace('_', ' ');
    }

    static class ItemNameComparator implements Comparator<SoundItem> {
        public int compare(SoundItem a, SoundItem b) {
            // Collections.sort is stable, so items with equal labels keep their scan order.
            return a.displayName.compareTo(b.displayName);
        }
    }
}
