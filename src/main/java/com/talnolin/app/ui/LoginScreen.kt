/*
 * Builds the login and registration screens as Compose functions. Each screen keeps its typed
 * fields and a consent checkbox in remembered local state. It hands the values to caller callbacks
 * only while that box is ticked. The caller owns the busy, error, notice and fusion values and
 * passes them back in as parameters. Each recomposition rebuilds every button's enabled flag from
 * those parameters plus the local consent flag. Small private composables hold the fixed label
 * texts, and those with a RowScope receiver can only be called inside a RowScope lambda.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talnolin.app.R

/**
 * Action gating comes from two caller flags. The busy flag blocks every button. The fusionBusy
 * flag blocks login, register and forgot-password, but turns the fusion button into a cancel
 * button. Example: with busy=false, fusionBusy=true and agreed=false, only the fusion button is
 * enabled, because its rule is !busy && (fusionBusy || agreed). A null onFusionAuth hides the
 * whole fusion section. A null onFusionCancel makes a tap during fusionBusy do nothing.
 */
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String,
    notice: String = "",
    onLogin: (String, String) -> Unit,
    onRegister: () -> Unit = {},
    onOpenLegal: (String) -> Unit = {},
    fusionStatus: String = "",
    fusionBusy: Boolean = false,
    onFusionAuth: (() -> Unit)? = null,
    onFusionCancel: (() -> Unit)? = null,
    onForgotPassword: () -> Unit = {},
) {
    // These values live only in this composition through remember. They survive recomposition but
    // reset when LoginScreen leaves the composition, and the caller never sees them until onLogin
    // runs.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Consent starts unticked on each fresh composition, so it has to be ticked again every time
    // the screen is shown.
    var agreed by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = Brand.ground) {
        // The inset and IME padding are applied before verticalScroll, so the scrollable area
        // itself ends above the keyboard. The trailing padding then sits inside the scrolled
        // content.
        Column(
            Modifier
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(Space.bottom),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Space.page),
        ) {
            Spacer(Modifier.height(Space.page))
            LuvowWordmark()
            Text("让每一份陪伴，都有迹可循", color = Brand.muted)
            // An empty notice means no line at all, so the layout does not reserve space for it.
            if (notice.isNotEmpty()) Text(notice, color = Brand.muted, style = Type.small)
            Image(
                painter = painterResource(R.drawable.mascot_pair),
                contentDescription = null,
                modifier = Modifier.height(120.dp).fillMaxWidth(),
            )
            // The phone keyboard is only an input hint and any characters can still arrive. The
            // value is stored exactly as typed and trimmed only when it is submitted.
            OutlinedTextField(
                phone,
                { phone = it },
                Modifier.fillMaxWidth(),
                label = { LoginPhoneLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(Radius.control),
                singleLine = true,
            )
            PasswordField(password, { password = it }, "密码", Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.control))
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Forgot-password follows the same gate as the register button, but does not
                // depend on consent.
                TextButton(onClick = onForgotPassword, enabled = !busy && !fusionBusy) {
                    ForgotPasswordLabel()
                }
            }
            // 登录页内嵌协议勾选
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // This flag is the only local condition for both password login and starting
                // fusion.
                Checkbox(agreed, { agreed = it })
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Space.tiny),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("我已阅读并同意", style = Type.small)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(Space.tiny),
                        verticalArrangement = Arrangement.spacedBy(Space.tiny),
                    ) {
                        LoginLegalLinks(onOpenLegal)
                    }
                }
            }
            // The consent hint and the error line never show together. While error is non-empty
            // only the error appears, even if the box is unticked.
            if (!agreed && error.isEmpty()) {
                Text("请先阅读并同意协议后登录", color = Brand.muted, style = Type.small)
            }
            if (error.isNotEmpty()) Text(error, color = Brand.danger, style = Type.small)
            // 药丸形主按钮
            Button(
                onClick = {
                    if (agreed) {
                        // This check repeats the Button's enabled rule as a guard. The phone is
                        // trimmed, but the password is passed exactly as typed, so " pw " stays "
                        // pw ".
                        onLogin(phone.trim(), password)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy && !fusionBusy && agreed,
                shape = RoundedCornerShape(50),
            ) { LoginButtonContent(busy) }
            // 次按钮：注册
            PetActionButton(onClick = onRegister, enabled = !busy && !fusionBusy) {
                RegisterLabel()
            }
            // The fusion button and its status line appear only when the caller supplies
            // onFusionAuth.
            if (onFusionAuth != null) {
                Button(
                    onClick = {
                        if (fusionBusy) {
                            // While fusionBusy is true, the same button cancels instead of
                            // starting, and this does not require consent.
                            onFusionCancel?.invoke()
                        } else if (agreed) {
                            // Starting fusion requires consent, matching the password login path.
                            onFusionAuth()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !busy && (fusionBusy || agreed),
                    shape = RoundedCornerShape(50),
                ) { FusionButtonLabel(fusionBusy) }
                // The status text appears only inside the fusion section, so it is hidden whenever
                // onFusionAuth is null.
                if (fusionStatus.isNotEmpty()) {
                    Text(fusionStatus, color = Brand.muted, style = Type.small)
                }
            }
        }
    }
}

/**
 * Collects five fields and calls onRegister with them in this order: phone, password, confirm,
 * nickname, inviteCode. This function only gates on consent. It does not compare password with
 * confirm or check their length.
 */
@Composable
fun RegisterScreen(busy: Boolean, error: String, onBack: () -> Unit, onRegister: (String, String, String, String, String) -> Unit, onOpenLegal: (String) -> Unit = {}) {
    // Each field is remembered separately, so all five reset together when the screen leaves the
    // composition.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = Brand.ground) {
        Column(
            Modifier
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header's back action is disabled while busy, so a registration in progress
            // cannot be left from here.
            PetPageHeader(
                "注册栖侣",
                onBack,
                backEnabled = !busy,
                backLabel = "返回登录",
                actions = { RegisterHeaderTrailing() },
            )
            // The inner column pads the sides and bottom but not the top, so the form starts
            // directly under the header.
            Column(Modifier.fillMaxWidth().padding(start = Space.page, top = 0.dp, end = Space.page, bottom = Space.page), verticalArrangement = Arrangement.spacedBy(Space.medium), horizontalAlignment = Alignment.Start) {
            Text("建立你的养宠家庭档案", color = Brand.muted, style = Type.body)
            OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { NicknameLabel() }, shape = RoundedCornerShape(Radius.control), singleLine = true)
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { RegisterPhoneLabel() }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), shape = RoundedCornerShape(Radius.control), singleLine = true)
            PasswordField(password, { password = it }, "密码", Modifier.fillMaxWidth(), label = { PasswordLabel() }, shape = RoundedCornerShape(Radius.control))
            PasswordField(confirm, { confirm = it }, "确认密码", Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.control))
            // The invite code is optional. An empty or all-space entry reaches onRegister as an
            // empty string after trimming.
            OutlinedTextField(inviteCode, { inviteCode = it }, Modifier.fillMaxWidth(), label = { InviteCodeLabel() }, shape = RoundedCornerShape(Radius.control), singleLine = true)
            // 注册页内嵌协议勾选
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(agreed, { agreed = it })
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Space.tiny),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("我已阅读并同意", style = Type.small)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(Space.tiny),
                        verticalArrangement = Arrangement.spacedBy(Space.tiny),
                    ) {
                        RegisterLegalLinks(onOpenLegal)
                    }
                }
            }
            // This follows the same rule as the login screen: the consent hint is hidden whenever
            // an error is showing.
            if (!agreed && error.isEmpty()) {
                Text("请先阅读并同意协议后注册", color = Brand.muted, style = Type.small)
            }
            // 年龄与监护人注册规则说明
            Text("栖侣不面向未满十四周岁的儿童提供注册；已满十四周岁未满十八周岁的未成年人应在监护人指导下注册。", color = Brand.muted, style = Type.small)
            // Caller errors appear below the age rule text, just above the submit button.
            if (error.isNotEmpty()) Text(error, color = Brand.danger, style = Type.small)
            Button(
                onClick = {
                    if (agreed) {
                        // Phone, nickname and invite code are trimmed, but password and confirm
                        // are passed untouched. For example, " Tom " becomes "Tom", while "abc123
                        // " keeps its trailing space in both password fields.
                        onRegister(phone.trim(), password, confirm, nickname.trim(), inviteCode.trim())
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy && agreed,
                shape = RoundedCornerShape(50),
            ) { RegisterButtonContent(busy) }
            }
        }
    }
}

@Composable
private fun LoginPhoneLabel() = Text("手机号")

/**
 * The RowScope receiver ties this label to the Row content of the TextButton that uses it.
 */
@Composable
private fun RowScope.ForgotPasswordLabel() = Text("忘记密码？", color = Brand.orange, style = Type.small)

@Composable
private fun RowScope.RegisterLabel() = Text("没有账号？注册")

@Composable
private fun NicknameLabel() = Text("昵称")

@Composable
private fun RegisterPhoneLabel() = Text("手机号")

// States the rule registrationErrors checks, so the user meets it before submitting.
@Composable
private fun PasswordLabel() = Text("密码（8～64位，含字母和数字）")

@Composable
private fun InviteCodeLabel() = Text("家庭邀请码（选填）")

/**
 * The image is decorative: a null contentDescription makes accessibility services skip it. The
 * RowScope receiver limits its use to a RowScope lambda such as the header's actions slot.
 */
@Composable
private fun RowScope.RegisterHeaderTrailing() = Image(
    painter = painterResource(R.drawable.mascot_cat_wave),
    contentDescription = null,
    modifier = Modifier.padding(end = Space.small).height(40.dp),
)
