/*
 * Resolves authored decor tags in the "zcraft_decorations:" namespace to Ruinwerk block targets,
 * reads their model boxes, and maps each target back to one canonical authored tag and one
 * canonical real id. Forward resolution runs tag, then V5Decor.alias, then RuinwerkProps.target,
 * and box and trueBox build on that path. The reverse lookups (legacyOf, canonicalReal,
 * canonicalAsked) share a cached Names table that build computes from ASKED on the first such
 * call. It therefore reflects whatever alias and target return at that moment. Every member is
 * static, and the class is never instantiated.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.compat.RuinwerkProps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;

/**
 * Ruinwerk-only equivalence for the V5 decor vocabulary.
 *
 * <p>Authored decor tags are aliased to their real Ruinwerk registrations, and their boxes are read from the
 * Ruinwerk model data.
 */
final class V5Ruinwerk {
    // Authored decor tags that are resolved against Ruinwerk.
    static final String[] ASKED = {"zcraft_decorations:aircondishen", "zcraft_decorations:alternator",
            "zcraft_decorations:ammobox_1", "zcraft_decorations:ammobox_10",
            "zcraft_decorations:ammobox_11", "zcraft_decorations:ammobox_12",
            "zcraft_decorations:ammobox_13", "zcraft_decorations:ammobox_14",
            "zcraft_decorations:ammobox_15", "zcraft_decorations:ammobox_2",
            "zcraft_decorations:ammobox_3", "zcraft_decorations:ammobox_4",
            "zcraft_decorations:ammobox_5", "zcraft_decorations:ammobox_6",
            "zcraft_decorations:ammobox_7", "zcraft_decorations:ammobox_8",
            "zcraft_decorations:ammobox_9", "zcraft_decorations:ammocarate_1",
            "zcraft_decorations:ammocarate_2", "zcraft_decorations:ammocarate_3",
            "zcraft_decorations:ammocarate_4", "zcraft_decorations:ammocarate_5",
            "zcraft_decorations:ban_deng_1", "zcraft_decorations:bao_ting_1",
            "zcraft_decorations:bao_ting_2", "zcraft_decorations:barbed_wire_1",
            "zcraft_decorations:barbed_wire_2", "zcraft_decorations:barbed_wire_3",
            "zcraft_decorations:beer_bottle_1", "zcraft_decorations:beer_bottle_2",
            "zcraft_decorations:beer_bottle_3", "zcraft_decorations:blood_1",
            "zcraft_decorations:broken_chair_1", "zcraft_decorations:broken_table_1",
            "zcraft_decorations:bulletshell_1", "zcraft_decorations:bulletshell_2",
            "zcraft_decorations:bunk_bed", "zcraft_decorations:campnice_1",
            "zcraft_decorations:campnice_3", "zcraft_decorations:can_zhuo_1",
            "zcraft_decorations:can_zhuo_2", "zcraft_decorations:can_zhuo_3",
            "zcraft_decorations:can_zhuo_4", "zcraft_decorations:cardbox_1",
            "zcraft_decorations:chao_shi_huo_jia_1", "zcraft_decorations:chu_gui_3",
            "zcraft_decorations:chu_gui_4", "zcraft_decorations:clock",
            "zcraft_decorations:coathanger_1", "zcraft_decorations:coathanger_2",
            "zcraft_decorations:coathanger_3", "zcraft_decorations:coathanger_4",
            "zcraft_decorations:coathanger_5", "zcraft_decorations:coffeecup_1",
            "zcraft_decorations:controlltable_1", "zcraft_decorations:controlltable_2",
            "zcraft_decorations:controlltable_3", "zcraft_decorations:controlltable_4",
            "zcraft_decorations:controlltable_5", "zcraft_decorations:controlltable_6",
            "zcraft_decorations:controlltable_7", "zcraft_decorations:controlltable_8",
            "zcraft_decorations:crater_1", "zcraft_decorations:crater_2",
            "zcraft_decorations:crater_3", "zcraft_decorations:crater_4",
            "zcraft_decorations:deadpmc_10", "zcraft_decorations:deadpmc_11",
            "zcraft_decorations:deadpmc_12", "zcraft_decorations:deadpmc_13",
            "zcraft_decorations:deadpmc_14", "zcraft_decorations:deadpmc_15",
            "zcraft_decorations:deadpmc_16", "zcraft_decorations:deadpmc_2",
            "zcraft_decorations:deadpmc_3", "zcraft_decorations:deadpmc_4",
            "zcraft_decorations:deadpmc_5", "zcraft_decorations:deadpmc_6",
            "zcraft_decorations:deadpmc_7", "zcraft_decorations:deadpmc_8",
            "zcraft_decorations:deadpmc_9", "zcraft_decorations:deng_zi_1",
            "zcraft_decorations:deng_zi_2", "zcraft_decorations:dian_nao_zhuo",
            "zcraft_decorations:dian_xiang_1", "zcraft_decorations:dian_xiang_5",
            "zcraft_decorations:dian_xiang_9", "zcraft_decorations:electric_box_1",
            "zcraft_decorations:electric_box_2", "zcraft_decorations:fierbarrol_1",
            "zcraft_decorations:firebarrol_2", "zcraft_decorations:folding_chair_1",
            "zcraft_decorations:folding_chair_2", "zcraft_decorations:folding_table",
            "zcraft_decorations:foodandwater", "zcraft_decorations:gong_zuo_tai_1",
            "zcraft_decorations:gong_zuo_tai_8", "zcraft_decorations:heater_1",
            "zcraft_decorations:hesco_sandwall", "zcraft_decorations:hesco_sandwall_1",
            "zcraft_decorations:hesco_sandwall_2",
            "zcraft_decorations:hospitalpartitioncurtain_1",
            "zcraft_decorations:hospitalpartitioncurtain_2",
            "zcraft_decorations:infusionstand", "zcraft_decorations:junkbed",
            "zcraft_decorations:kao_xiang", "zcraft_decorations:la_ji_10",
            "zcraft_decorations:liftcart", "zcraft_decorations:lightstick_1",
            "zcraft_decorations:locker_1", "zcraft_decorations:lu_zhang_1",
            "zcraft_decorations:lu_zhang_10", "zcraft_decorations:lu_zhang_2",
            "zcraft_decorations:lu_zhang_4", "zcraft_decorations:lu_zhang_5",
            "zcraft_decorations:luggage_1", "zcraft_decorations:luntai_1",
            "zcraft_decorations:luntai_3", "zcraft_decorations:m_2hmg",
            "zcraft_decorations:ma_tong", "zcraft_decorations:map_1",
            "zcraft_decorations:medicalbed_1", "zcraft_decorations:medicalbed_2",
            "zcraft_decorations:medicalbed_3", "zcraft_decorations:military_box_1",
            "zcraft_decorations:military_box_2", "zcraft_decorations:mu_deng_zi",
            "zcraft_decorations:mu_tuo_1", "zcraft_decorations:mu_xiang",
            "zcraft_decorations:newspaper_1", "zcraft_decorations:newspaper_2",
            "zcraft_decorations:newspaper_3", "zcraft_decorations:oldwardrobe_1",
            "zcraft_decorations:operatabed", "zcraft_decorations:paper_1",
            "zcraft_decorations:paper_2", "zcraft_decorations:ping_zhang_2",
            "zcraft_decorations:sandbag_1", "zcraft_decorations:sandbag_2",
            "zcraft_decorations:sandbag_3", "zcraft_decorations:sandbag_4",
            "zcraft_decorations:satellitereceiver", "zcraft_decorations:scavbed",
            "zcraft_decorations:sfz_baoxiangui", "zcraft_decorations:sfz_baoxianxiang",
            "zcraft_decorations:sfz_bilu_1", "zcraft_decorations:sfz_bingxiang",
            "zcraft_decorations:sfz_changshafa", "zcraft_decorations:sfz_chuandian_1",
            "zcraft_decorations:sfz_csdanyaoxiang", "zcraft_decorations:sfz_csmuxiang",
            "zcraft_decorations:sfz_dakaideyiliaoxiang", "zcraft_decorations:sfz_daoxiadehongdengzi",
            "zcraft_decorations:sfz_daoxiadehongdengzi_2", "zcraft_decorations:sfz_daoxiadeyigui",
            "zcraft_decorations:sfz_daxinggongjuxiang", "zcraft_decorations:sfz_daxingwuqixiang",
            "zcraft_decorations:sfz_dengshanbao", "zcraft_decorations:sfz_dengzi",
            "zcraft_decorations:sfz_dianping", "zcraft_decorations:sfz_dianshi",
            "zcraft_decorations:sfz_dimiandeyifu", "zcraft_decorations:sfz_dishanganluodeshitouzuan",
            "zcraft_decorations:sfz_dishangdeqiyoutong", "zcraft_decorations:sfz_dishangguantou_1",
            "zcraft_decorations:sfz_dishangguantou_2", "zcraft_decorations:sfz_dishangmeiqiguan",
            "zcraft_decorations:sfz_dishangsanluodemuban", "zcraft_decorations:sfz_dishangsanluodezhuantou",
            "zcraft_decorations:sfz_dishangxueye", "zcraft_decorations:sfz_dishangxueye_2",
            "zcraft_decorations:sfz_dishangyiliaobao", "zcraft_decorations:sfz_fadianji",
            "zcraft_decorations:sfz_fanshuibu", "zcraft_decorations:sfz_fushetong",
            "zcraft_decorations:sfz_gangguandui", "zcraft_decorations:sfz_gangjingdui",
            "zcraft_decorations:sfz_gongjuxiang", "zcraft_decorations:sfz_gouhuo",
            "zcraft_decorations:sfz_heisebeibao", "zcraft_decorations:sfz_hongsedengzi",
            "zcraft_decorations:sfz_huojia", "zcraft_decorations:sfz_huowujia",
            "zcraft_decorations:sfz_kongshipingui", "zcraft_decorations:sfz_laji",
            "zcraft_decorations:sfz_laji_3", "zcraft_decorations:sfz_laji_4",
            "zcraft_decorations:sfz_laji_5", "zcraft_decorations:sfz_laji_6",
            "zcraft_decorations:sfz_laji_7", "zcraft_decorations:sfz_laji_8",
            "zcraft_decorations:sfz_lajidai", "zcraft_decorations:sfz_lajitong",
            "zcraft_decorations:sfz_lajixiang_2", "zcraft_decorations:sfz_lanzi",
            "zcraft_decorations:sfz_laoshishouyinji", "zcraft_decorations:sfz_luntai",
            "zcraft_decorations:sfz_luntai_2", "zcraft_decorations:sfz_luzhang",
            "zcraft_decorations:sfz_lvsebeibao", "zcraft_decorations:sfz_lvsewuqixiang",
            "zcraft_decorations:sfz_m_2hmg", "zcraft_decorations:sfz_micaizhangpeng",
            "zcraft_decorations:sfz_militarytent", "zcraft_decorations:sfz_mubanchuang",
            "zcraft_decorations:sfz_mubandui", "zcraft_decorations:sfz_mutouxiangzi",
            "zcraft_decorations:sfz_muyigui", "zcraft_decorations:sfz_publicseats",
            "zcraft_decorations:sfz_publicseats_1", "zcraft_decorations:sfz_qiangjiazi",
            "zcraft_decorations:sfz_ranhaodetietong", "zcraft_decorations:sfz_sanluodebaozhi",
            "zcraft_decorations:sfz_sanluodelanshiwu", "zcraft_decorations:sfz_sanluodeshiwu",
            "zcraft_decorations:sfz_sanluoyaopin", "zcraft_decorations:sfz_shaokaojia",
            "zcraft_decorations:sfz_shipingui", "zcraft_decorations:sfz_shitouluzhang",
            "zcraft_decorations:sfz_shizuandui", "zcraft_decorations:sfz_shouqiang",
            "zcraft_decorations:sfz_shuiniguan", "zcraft_decorations:sfz_shuiniguan_1",
            "zcraft_decorations:sfz_shuipinglaji", "zcraft_decorations:sfz_siren_1",
            "zcraft_decorations:sfz_siren_2", "zcraft_decorations:sfz_siren_8",
            "zcraft_decorations:sfz_siren_9", "zcraft_decorations:sfz_ss",
            "zcraft_decorations:sfz_tiejiachuang", "zcraft_decorations:sfz_tiejiazi",
            "zcraft_decorations:sfz_tieluzhang", "zcraft_decorations:sfz_tiesiwang",
            "zcraft_decorations:sfz_wenjian_33", "zcraft_decorations:sfz_wenjiangui",
            "zcraft_decorations:sfz_wuqimuxiang", "zcraft_decorations:sfz_xiao_sha_qiang",
            "zcraft_decorations:sfz_xiyiji", "zcraft_decorations:sfz_xuejibed",
            "zcraft_decorations:sfz_yaojiazi", "zcraft_decorations:sfz_yiduizhuantou",
            "zcraft_decorations:sfz_yingerdengzi", "zcraft_decorations:sfz_yingguangbang",
            "zcraft_decorations:sfz_youtong", "zcraft_decorations:sfz_yumi",
            "zcraft_decorations:sfz_zaotai", "zcraft_decorations:sfz_zawudui",
            "zcraft_decorations:sfz_zhangp", "zcraft_decorations:sfz_zhangp_2",
            "zcraft_decorations:sfz_zhixiang", "zcraft_decorations:sfz_zhixiangdui",
            "zcraft_decorations:sfz_zhuangmanshuilanzi", "zcraft_decorations:sfz_zhuozi",
            "zcraft_decorations:sfz_zmlaji", "zcraft_decorations:sfz_zmlaji_1",
            "zcraft_decorations:shi_deng_zi", "zcraft_decorations:shi_ti_1",
            "zcraft_decorations:shi_ti_5", "zcraft_decorations:shi_ti_9",
            "zcraft_decorations:shou_piao_ji_1", "zcraft_decorations:shui_chi",
            "zcraft_decorations:shui_ni_dai_1", "zcraft_decorations:shui_xiang_1",
            "zcraft_decorations:sleepingbag", "zcraft_decorations:solarpad",
            "zcraft_decorations:sports_bag_1", "zcraft_decorations:sports_bag_2",
            "zcraft_decorations:sui_shi_dui", "zcraft_decorations:tan_zhao_deng_1",
            "zcraft_decorations:ti_zi_1", "zcraft_decorations:tie_gui_1",
            "zcraft_decorations:toilet_1", "zcraft_decorations:toolbox_1",
            "zcraft_decorations:toolcart_1", "zcraft_decorations:trash_bag_1",
            "zcraft_decorations:trash_bag_2", "zcraft_decorations:tuo_jia_1",
            "zcraft_decorations:warehouseshelves_1", "zcraft_decorations:washbasin",
            "zcraft_decorations:wc_1", "zcraft_decorations:weaponboxbig_1",
            "zcraft_decorations:weaponboxbig_2", "zcraft_decorations:weaponboxbig_3",
            "zcraft_decorations:weaponboxbig_4", "zcraft_decorations:weaponboxbig_5",
            "zcraft_decorations:weaponboxbig_6", "zcraft_decorations:wirenetting_1",
            "zcraft_decorations:wirenetting_2", "zcraft_decorations:wirenetting_3",
            "zcraft_decorations:wirenetting_4", "zcraft_decorations:wirenetting_5",
            "zcraft_decorations:wirenetting_6", "zcraft_decorations:wirenetting_7",
            "zcraft_decorations:wirenetting_8", "zcraft_decorations:xin_feng_1",
            "zcraft_decorations:xing_li_xiang_1", "zcraft_decorations:yao_xiang_1",
            "zcraft_decorations:yao_xiang_2", "zcraft_decorations:yao_xiang_3",
            "zcraft_decorations:yi_gui_1", "zcraft_decorations:yi_gui_2",
            "zcraft_decorations:zheng_peng_1", "zcraft_decorations:zheng_peng_2",
            "zcraft_decorations:zheng_peng_3", "zcraft_decorations:zheng_peng_4",
            "zcraft_decorations:zhuan_tou_1", "zcraft_decorations:zhuan_tou_2",
            "zcraft_decorations:zhuo_zi_1"};

    /**
     * Cached reverse tables, null until names() first builds them. The field is volatile so a
     * table stored by one thread is seen fully built by others. Nothing ever resets it, so later
     * changes to the alias or target results are not picked up.
     */
    private static volatile Names names;

    /**
     * Private and empty, so the class only serves as a holder for static lookups.
     */
    private V5Ruinwerk() {
    }

    /**
     * Returns the Ruinwerk target for an authored tag, or null at either failed step. For example,
     * "zcraft_decorations:clock" goes through V5Decor.alias to a real id, and then
     * RuinwerkProps.target resolves that id.
     */
    static ResourceLocation target(String tag) {
        // Tags without the namespace prefix are rejected before any alias lookup, so a null tag or
        // a foreign id never reaches V5Decor.
        if (tag == null || !tag.startsWith("zcraft_decorations:")) {
            return null;
        }
        // A null alias means the tag has no real counterpart, and the method returns null instead
        // of passing null on to RuinwerkProps.
        String real = V5Decor.alias(tag);
        return real == null ? null : RuinwerkProps.target(real);
    }

    // Five-value box picked from the model box at indices 0, 2, 3, 5, 4.
    static double[] box(String tag) {
        // Inherits every null case from trueBox, meaning an unresolved tag or a target with no
        // model box.
        double[] box = trueBox(tag);
        // Needs at least six values, since index 5 is read. For a model box {a,b,c,d,e,f} the
        // result is {a,c,d,f,e}: b is dropped, and the last two entries swap places.
        return box == null ? null : new double[]{box[0], box[2], box[3], box[5], box[4]};
    }

    // Model box of the Ruinwerk block the tag resolves to, as Ruinwerk reports it.
    static double[] trueBox(String tag) {
        // Reuses target, so the same prefix and alias checks apply here.
        ResourceLocation target = target(tag);
        // Returns whatever array RuinwerkProps.modelBox gives, with no copy made here. Callers
        // wanting a reordered view use box instead.
        return target == null ? null : RuinwerkProps.modelBox(target);
    }

    /** Real id recorded for a b7_ruins target, or null for other or unknown ids. */
    static String legacyOf(ResourceLocation id) {
        // The namespace check runs before the table lookup, so ids from other namespaces never
        // force the table to be built. A b7_ruins id missing from the table also yields null,
        // since get is used without a default.
        return id == null || !"b7_ruins".equals(id.getNamespace()) ? null : names().real().get(id);
    }

    /** Canonical real id for a supported alias or alternate real spelling; unknown ids are returned intact. */
    static String canonicalReal(String id) {
        // The input is resolved directly as a real id, not through V5Decor.alias. Any spelling
        // that RuinwerkProps maps to the same target therefore collapses to one id.
        ResourceLocation target = RuinwerkProps.target(id);
        // Example: if "r:x" and "r:y" both resolve to target T and build stored "r:x" for T, then
        // canonicalReal("r:y") returns "r:x". An id whose target is absent from the table comes
        // back unchanged.
        return target == null ? id : names().real().getOrDefault(target, id);
    }

    /** Canonical authored tag sharing the given tag's target; unknown tags are returned intact. */
    static String canonicalAsked(String tag) {
        // Uses the prefixed-tag path, so real ids or foreign tags get a null target and are
        // returned as given.
        ResourceLocation target = target(tag);
        // Authored tags that alias to the same target collapse to the lexically first of them in
        // ASKED. Tags whose target was not in the table come back unchanged.
        return target == null ? tag : names().asked().getOrDefault(target, tag);
    }

    /**
     * Lazily builds the reverse tables from the production inputs: ASKED, V5Decor.alias and
     * RuinwerkProps.target.
     */
    private static Names names() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same reference.
        Names names = V5Ruinwerk.names;
        // If two threads see null together, each builds its own table and the last store wins.
        // Later calls reuse whichever table was stored.
        if (names == null) {
            // Method references pass the production resolvers into build, which only depends on
            // the function shapes.
            names = build(ASKED, V5Decor::alias, RuinwerkProps::target);
            V5Ruinwerk.names = names;
        }
        return names;
    }

    /**
     * Builds both reverse maps from authored tags, an alias function and a target resolver.
     * Ordering is deterministic because input is walked in sorted order. Example: with asked
     * {"z:b","z:a"} aliasing to "r:y" and "r:x", both resolving to T, asked maps T to "z:a" and
     * real maps T to "r:x".
     */
    static Names build(String[] asked, UnaryOperator<String> aliases,
            Function<String, ResourceLocation> targets) {
        // Target to canonical real id, filled in the second pass.
        HashMap<ResourceLocation, String> real = new HashMap<>();
        // Target to canonical authored tag, filled in the first pass. It becomes Names.asked.
        HashMap<ResourceLocation, String> mapped = new HashMap<>();
        // A TreeSet removes duplicate authored tags and orders them by String ordering. That is
        // what makes putIfAbsent keep the lexically first tag.
        TreeSet<String> sorted = new TreeSet<>(Arrays.asList(asked));
        // Collects only aliases whose target resolved, sorted, so the second pass can pick the
        // lexically first real id per target.
        TreeSet<String> reals = new TreeSet<>();
        // Each authored tag is aliased and resolved once here, and tags failing either step are
        // left out of both maps.
        for (String id : sorted) {
            // The alias function is applied to the original authored tag, without the namespace
            // check that target() performs.
            String alias = aliases.apply(id);
            // Tags with no alias are skipped and never reach the target resolver.
            if (alias == null) {
                continue;
            }
            // A real id that RuinwerkProps cannot resolve is skipped as well, so it contributes to
            // neither map.
            ResourceLocation target = targets.apply(alias);
            if (target == null) {
                continue;
            }
            // putIfAbsent keeps the first tag seen for a target. Because iteration is sorted, that
            // is the lexically smallest authored tag sharing the target.
            mapped.putIfAbsent(target, id);
            // Several authored tags can share an alias, and the set keeps one copy of each.
            reals.add(alias);
        }
        // Each target keeps the lexically first real id that resolves to it.
        for (String id : reals) {
            // The target is resolved again for each real id instead of being reused from the first
            // pass. This relies on the resolver giving the same answer both times.
            real.putIfAbsent(targets.apply(id), id);
        }
        // Map.copyOf makes the stored maps unmodifiable, so callers of names() cannot change the
        // shared table.
        return new Names(Map.copyOf(real), Map.copyOf(mapped));
    }

    /**
     * Holds the two reverse maps keyed by the same Ruinwerk targets: real gives the canonical real
     * id and asked gives the canonical authored tag. A target appears in asked exactly when some
     * authored tag resolved to it.
     */
    record Names(Map<ResourceLocation, String> real, Map<ResourceLocation, String> asked) {
    }
}
