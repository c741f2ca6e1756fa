package com.talnolin.app

import com.talnolin.app.data.FinanceDraft
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.financeZone
import com.talnolin.app.data.registerNew
import com.talnolin.stubs.Host
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The family account book through MainActivity: records, month and year, filters and categories. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that the month's list is laid out whole below its overview.
@Config(qualifiers = "w400dp-h1400dp")
class FinanceThroughAppTest {
    private val month = YearMonth.now(financeZone)

    private lateinit var api: TalnoLinApi

    @Before
    fun signedIn() {
        api = TalnoLinApi(RuntimeEnvironment.getApplication(), Host.setUp().baseUrl())
        runBlocking {
            api.registerNew("小主")
            api.save(PetDraft(name = "团子"))
        }
    }

    /** The app as it opens once the saved session is back: a tap before that is undone by the home it then shows. */
    private fun home() = Screen().apply { await("你好，小主", 60_000) }

    /** Opens 记一笔 from the creation menu of the dock. */
    private fun Screen.newRecord() {
        // The menu opens once an earlier form has closed.
        await("金额（元）", gone = true)
        idle(1000)
        click("添加记录")
        click("记录养宠支出或收入")
        await("金额（元）")
    }

    @Test
    fun expenseAndIncomeAreAddedEditedFilteredAndDeleted() {
        val screen = home()
        screen.click("账本")
        screen.await("${month.year}年${month.monthValue}月还没有账单")

        // An expense without an amount is refused on the form.
        screen.newRecord()
        screen.click("保存")
        screen.await("金额须大于0，最多两位小数")
        screen.await("请检查表单中标出的内容")
        screen.type("金额（元）", "35.5")
        screen.click("团子")
        screen.click("保存")
        screen.await("账单已保存")
        screen.newRecord()
        screen.click("收入")
        screen.type("金额（元）", "100")
        screen.click("保存")
        screen.await("+¥100.00")
        screen.await("-¥35.50")
        screen.shot(File("target/screens/finance.png"))

        // Only income is listed once filtered; the overview still counts the month.
        screen.click("筛选")
        screen.click("收入")
        screen.await("共 1 笔，已全部显示")
        screen.await("-¥35.50", gone = true)
        screen.click("清除筛选")
        screen.await("共 2 笔，已全部显示")

        screen.click("-¥35.50")
        screen.await("账单详情")
        screen.click("编辑记录")
        screen.type("金额（元）", "40")
        screen.click("保存")
        screen.await("-¥40.00")
        screen.click("删除")
        screen.await("确定删除这笔-¥40.00的账单吗？")
        screen.click("删除")
        screen.await("账单已删除")
        screen.await("共 1 笔，已全部显示")
    }

    @Test
    fun monthsYearsAndCategories() {
        val screen = home()
        runBlocking { api.saveFinance(FinanceDraft(categoryId = api.financeCategories().first().id, amount = "12")) }
        screen.click("账本")
        screen.await("-¥12.00")
        screen.click("上个月")
        val last = month.minusMonths(1)
        screen.await("${last.year}年${last.monthValue}月还没有账单")
        screen.click("下个月")
        screen.await("-¥12.00")
        screen.click("年度统计")
        screen.await("${month.year}年${month.monthValue}月 · 1 笔")
        screen.click("上一年")
        screen.await("这一年还没有账单")
        screen.click("下一年")
        screen.await("${month.year}年${month.monthValue}月 · 1 笔")
        screen.click("月度明细")

        screen.click("筛选")
        screen.click("管理分类")
        screen.click("添加")
        screen.await("分类名称不能为空")
        screen.type("新分类名称", "训练")
        screen.click("添加")
        screen.click("重命名训练")
        screen.type("新名称", "训练课")
        screen.click("重命名")
        screen.click("删除训练课")
        screen.await("训练课", gone = true)
    }
}
