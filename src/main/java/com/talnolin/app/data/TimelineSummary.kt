/*
 * Holds the summary figures for a pet's timeline and builds them from a JSON object. The text and
 * weight fields go through the text and number helpers, and the four counts are read with optInt.
 */
package com.talnolin.app.data

import org.json.JSONObject

/**
 * 宠物时间轴的汇总指标，由 [fromJson] 从接口返回的 JSON 解析。
 */
data class TimelineSummary(
    val ageText: String,
    val latestWeight: Double?,
    val firstWeight: Double?,
    val weightChange: Double?,
    val weightCount: Int,
    val healthRecordCount: Int,
    val photoCount: Int,
    val careTaskCount: Int,
) {
    companion object {
        /**
         * optInt returns 0 when a count key is absent or not numeric, so a missing count reads the
         * same as a real zero.
         */
        fun fromJson(j: JSONObject) = TimelineSummary(
            ageText = j.text("ageText"),
            latestWeight = j.number("latestWeight"),
            firstWeight = j.number("firstWeight"),
            weightChange = j.number("weightChange"),
            weightCount = j.optInt("weightCount"),
            healthRecordCount = j.optInt("healthRecordCount"),
            photoCount = j.optInt("photoCount"),
            careTaskCount = j.optInt("careTaskCount"),
        )
    }
}
