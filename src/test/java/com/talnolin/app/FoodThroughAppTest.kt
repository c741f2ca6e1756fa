package com.talnolin.app

import com.talnolin.app.data.FoodDraft
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.foodZone
import java.io.File
import java.time.OffsetDateTime
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Food records as a signed-in user keeps them from 饮食记录. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FoodThroughAppTest {
    // A fresh account with the cat 团子, signed in when the app restores its session.
    private val h = ModelHarness()
    private val app = Robolectric.buildActivity(MainActivity::class.java)
    private val screen by lazy { Screen { app.setup().get() } }

    // The app's work must end with its test: the session token is shared by every api instance.
    @After
    fun close() {
        app.pause().stop().destroy()
        screen.idle()
        h.close()
    }

    @Test
    fun recordIsCreatedFromTheRecordButtonEditedFilteredAndDeleted() {
        h.call {
            val other = h.api.save(PetDraft(name = "豆豆"))
            // Fed ten days ago: outside the default 7 days, inside 30.
            val fedAt = OffsetDateTime.now(foodZone).minusDays(10).withSecond(0).withNano(0).toString()
            h.api.createFoodRecord(FoodDraft(petId = other.id, name = "鸡肉冻干", fedAt = fedAt))
        }
        screen.click("饮食记录")
        screen.await("今天喂食")
        screen.click("记一笔")
        screen.await("新增饮食记录")
        // No pet chosen yet.
        screen.click("保存")
        screen.await("请检查表单中标出的内容")
        screen.click("团子")
        screen.type("品牌 / 备注名", "三文鱼")
        screen.click("保存")
        screen.await("饮食记录已保存")
        screen.await("团子 · 主粮 · 三文鱼")
        assertFalse(screen.has("鸡肉冻干"))

        screen.click("三文鱼")
        screen.await("编辑饮食记录")
        screen.type("品牌 / 备注名", "三文鱼饼干")
        screen.click("保存")
        screen.await("三文鱼饼干")

        screen.click("近 30 天")
        screen.click("全部宠物")
        screen.click("豆豆")
        screen.await("鸡肉冻干")
        assertFalse(screen.has("三文鱼饼干"))
        screen.shot(File("target/screens/food.png"))
        screen.click("✕")
        screen.await("确定删除「鸡肉冻干」这条记录吗？")
        screen.click("删除")
        screen.await("记录已删除")
        screen.await("近 30 天没有饮食记录")
    }
}
