/*
 * Compose screens for a family's pet list and for a pet create or edit form. The list screen draws
 * its state from its caller: a nullable pet list (null means nothing has loaded yet), busy and
 * error flags, and write-permission flags. The form screen holds no draft of its own. Every edit
 * builds a new PetDraft with copy and passes it to onChange, and validation errors arrive in a map
 * keyed by field name that DraftField looks up. The avatar preview is decoded on the IO dispatcher
 * each time the chosen URI changes. Every save path goes through commitAndSave, which clears focus
 * before calling onSave.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talnolin.app.R
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDraft
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * notice holds the message that BottomNavigation reports through its {notice=it} callback; the
 * dialog at the end of this function appears only while notice is not empty.
 */
@Composable fun PetListScreen(pets:List<Pet>?,busy:Boolean,error:String,canWrite:Boolean,permissionKnown:Boolean,onRefresh:()->Unit,onHome:()->Unit,onPet:(String)->Unit,onNew:()->Unit,showNavigation:Boolean=true,showInlineAdd:Boolean=true){var notice by remember{mutableStateOf("")}
  // The Scaffold gets zero content insets, so it adds no system-bar padding itself; the status-bar
  // inset comes from statusBarsPadding on the scrolling column instead.
  Scaffold(bottomBar={if(showNavigation)BottomNavigation(onHome,{notice=it},"宠物",onRefresh)},containerColor=Brand.ground,contentWindowInsets=WindowInsets(0,0,0,0)){padding->
  Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).statusBarsPadding()){
    // Refresh is disabled while busy, so a tap cannot call onRefresh again during a load.
    PetPageHeader("我的宠物",content={Icon(Icons.Outlined.Favorite,null,tint=Brand.orange);PetListBadge(pets)},actions={PetListRefreshAction(onRefresh,busy)})
  // Extra bottom space keeps the last cards clear of the navigation bar
  Column(Modifier.fillMaxWidth().padding(start=Space.page,end=Space.page,bottom=Space.page).padding(bottom=if(showNavigation){if(showInlineAdd)0.dp else 80.dp}else 84.dp),verticalArrangement=Arrangement.spacedBy(Space.page)){
    Text("把每一位毛孩子的日常，认真收好",color=Brand.muted,style=Type.small)
    if(pets!=null&&pets.isNotEmpty()) PetFamilySummary(pets)
    // There are three outcomes. canWrite with showInlineAdd shows the add button. canWrite without
    // showInlineAdd shows nothing. Without canWrite, a read-only notice appears, and its wording
    // depends on whether permissionKnown says the role has been confirmed.
    if(canWrite && showInlineAdd){Button(onClick=onNew,modifier=Modifier.fillMaxWidth().heightIn(min=48.dp),shape=RoundedCornerShape(Radius.control)){Icon(Icons.Outlined.AddCircleOutline,null);Spacer(Modifier.width(6.dp));Text("添加宠物")}} else if(!canWrite){val reason= if(permissionKnown)"只读成员 · 可以查看档案，无法新增或编辑" else "权限尚未确认，请刷新后重试";Text(reason,color=Brand.muted,style=Type.small)}
    // The second argument tells ErrorState whether a list is already loaded (pets!=null), so the
    // same error can appear above existing cards.
    if(error.isNotBlank())ErrorState(error,pets!=null,busy,onRefresh,"暂时无法加载宠物列表")
    if(busy)LinearProgressIndicator(Modifier.fillMaxWidth(),color=Brand.orange,trackColor=Brand.peach)
    // Branches are tried in order. A null list while busy shows the loading text, and a null list
    // while idle shows nothing here. An empty list shows the mascot empty state, with wording that
    // depends on canWrite. Any other list goes to PetGrid.
    when{ pets==null&&busy->Text("正在读取宠物档案…",color=Brand.muted,style=Type.body)
          pets!=null&&pets.isEmpty()->EmptyState("还没有宠物档案",if(canWrite)"添加第一位毛孩子，开始记录陪伴" else "家庭添加的宠物会在这里展示",R.drawable.mascot_cat_wave)
          pets!=null->PetGrid(pets,true,onPet) }
  } } }
  // Both dismissing and the confirm button reset notice to an empty string, which removes the
  // dialog.
  notice.takeIf{it.isNotEmpty()}?.let{AlertDialog(onDismissRequest={notice=""},confirmButton={PetActionButton({notice=""}){Text("知道了")}},title={Text("提示")},text={Text(it)})}
}

/**
 * Species is matched against the exact strings "CAT" and "DOG", and everything else counts as
 * other. The hint checks mixed cats and dogs first, then all cats, then all dogs, then a single
 * pet. For example, 2 cats, 0 dogs and 1 other fails the first three checks, and size 3 falls
 * through to the else hint. The single-pet hint is reached only when that pet is neither CAT nor
 * DOG.
 */
@Composable private fun PetFamilySummary(list:List<Pet>){val cats=list.count{it.species=="CAT"}; val dogs=list.count{it.species=="DOG"}; val others=list.size-cats-dogs; val hint=when{cats>0&&dogs>0->"猫狗双全，热闹又治愈";cats>0&&dogs==0&&others==0->"都是高冷又温柔的小猫";dogs>0&&cats==0&&others==0->"忠诚陪伴的小狗";list.size==1->"专属的宠爱，都给它";else->"各有各的可爱，一起认真陪伴"}
  Surface(Modifier.fillMaxWidth(),RoundedCornerShape(Radius.card),Brand.surface){Column(Modifier.fillMaxWidth().padding(Space.page),verticalArrangement=Arrangement.spacedBy(Space.small)){Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(Space.small)){Icon(Icons.Outlined.FavoriteBorder,null,Modifier.size(20.dp),Brand.orange);Text("家庭陪伴档案",style=Type.cardTitle)}
    // The three chips take equal weight, so they split the row width evenly whatever their counts.
    Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Top,horizontalArrangement=Arrangement.spacedBy(Space.small)){PetSpeciesChip("猫咪",cats,Brand.orange,Modifier.weight(1f));PetSpeciesChip("狗狗",dogs,Brand.green,Modifier.weight(1f));PetSpeciesChip("其他",others,Brand.blue,Modifier.weight(1f))}
    Text(hint,color=Brand.muted,style=Type.small)
  }}
}

/**
 * The chip background is the species colour at 12% alpha, while the dot and the count use the full
 * colour.
 */
@Composable private fun PetSpeciesChip(label:String,count:Int,color:Color,modifier:Modifier=Modifier){Surface(modifier=modifier,shape=RoundedCornerShape(Radius.small),color=color.copy(alpha=.12f)){Row(Modifier.padding(horizontal=Space.medium,vertical=Space.small),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Center){Box(Modifier.size(7.dp).clip(CircleShape).background(color));Spacer(Modifier.width(Space.tiny));Text(label,color=Brand.muted,style=Type.small);Spacer(Modifier.width(2.dp));Text(count.toString(),color=color,style=Type.body.copy(fontWeight=FontWeight.SemiBold))}}}

/**
 * content runs in the inner Column's ColumnScope, so callers can use column modifiers such as
 * align, as the avatar box does.
 */
@Composable fun InfoCard(title:String,content:@Composable ColumnScope.() -> Unit){Column(verticalArrangement=Arrangement.spacedBy(Space.small)){Text(title,style=Type.title);Surface(shape=RoundedCornerShape(Radius.card),color=Brand.surface){Column(Modifier.fillMaxWidth().padding(Space.page),verticalArrangement=Arrangement.spacedBy(Space.medium),content=content)}}}

/**
 * A blank value shows the "未填写" placeholder instead of an empty line.
 */
@Composable private fun InfoRow(label:String,value:String){Column(verticalArrangement=Arrangement.spacedBy(Space.tiny)){Text(label,color=Brand.muted,style=Type.small);Text(value.ifBlank{"未填写"},style=Type.body)}}

@Composable fun PetFormScreen(draft:PetDraft,errors:Map<String,String>,error:String,saving:Boolean,canWrite:Boolean,avatarUri:Uri?,avatarUploading:Boolean,onAvatarSelected:(Uri)->Unit,onAvatarRemoved:()->Unit,onChange:(PetDraft)->Unit,onBack:()->Unit,onSave:()->Unit){
  val focusManager = LocalFocusManager.current
  val context = LocalContext.current
  // first = preview finished loading, second = decoded preview (null when none)
  val previewState = remember(avatarUri){mutableStateOf<Pair<Boolean,Bitmap?>>(false to null)}
  // Keyed on avatarUri, so a new selection cancels any decode still running. previewState is also
  // reset by remember(avatarUri).
  LaunchedEffect(avatarUri){
    val uri=avatarUri
    // With no URI, the preview is marked ready with no bitmap, so the mascot shows without a
    // spinner.
    if(uri==null){previewState.value=true to null;return@LaunchedEffect}
    // Marks the preview as loading before the decode starts, so the placeholder shows during the read.
    previewState.value=false to null
    // A stream that cannot be opened, a failed decode or any thrown exception all yield null,
    // which falls back to the species avatar.
    val bitmap=withContext(Dispatchers.IO){readAvatarBitmap(context,uri)}
    previewState.value=true to bitmap
  }
  // Clearing focus first dismisses the keyboard and ends editing before the caller's save runs.
  fun commitAndSave(){ focusManager.clearFocus(); onSave() }
  // FormSaveLayout tells its content whether a save bar is visible. When it is, the header gets no
  // action label and the inline save button is hidden, so only one save control shows at a time.
  FormSaveLayout(draft.id,saving,canWrite,::commitAndSave){saveBarVisible->
    Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding().imePadding().pointerInput(focusManager){detectTapGestures(onTap={focusManager.clearFocus()})}){
      // A null draft.id means a new pet and picks the "添加宠物" title. The header action label is
      // null when the save bar is visible, otherwise "保存中…" while saving, otherwise "保存".
      PetPageHeader(if(draft.id==null)"添加宠物" else "编辑宠物",onBack,if(saveBarVisible)null else if(saving)"保存中…" else "保存",!saving,!saving&&canWrite,::commitAndSave)
      // The error banner sits outside the scrolling column, so it stays in place while the form
      // scrolls.
      if(error.isNotBlank())Surface(modifier=Modifier.padding(horizontal=Space.page,vertical=Space.small),shape=RoundedCornerShape(Radius.control),color=Brand.dangerSurface){PetFormError(error)}
      Column(Modifier.fillMaxSize().formSaveScroll().padding(Space.page),verticalArrangement=Arrangement.spacedBy(Space.page)){
        // Read-only members can still edit fields, but every save control is disabled through
        // canWrite.
        if(!canWrite)Text("当前为只读成员，无法保存；已填写内容仍保留。",color=Brand.danger,style=Type.body)
        Text("带 * 为必填项；其他资料可以稍后补充",color=Brand.muted,style=Type.small)
        InfoCard("基本信息"){PetFormColumnContent(draft,errors,saving,onChange,avatarUri,onAvatarRemoved,canWrite,previewState,onAvatarSelected)}
        InfoCard("日期与体重"){PetFormDateWeightFields(draft,errors,saving,onChange)}
        InfoCard("更多资料"){PetFormIdentityFields(draft,errors,saving,onChange)}
        // The label reads the avatar upload first, but enabled depends only on saving and canWrite.
        if(!saveBarVisible)Button(onClick=::commitAndSave,modifier=Modifier.fillMaxWidth().heightIn(min=52.dp),enabled=!saving&&canWrite,shape=RoundedCornerShape(Radius.control)){PetFormSubmitLabel(avatarUploading,saving)}
        Spacer(Modifier.height(Space.page))
      }
    }
  }
}

/**
 * A chip is selected when its code equals selected, so a value matching no option highlights
 * nothing.
 */
@Composable internal fun ChoiceRow(label:String,options:List<Pair<String,String>>,selected:String,enabled:Boolean,onSelect:(String)->Unit){Column{Text(label,color=Brand.muted,style=Type.small);Row(horizontalArrangement=Arrangement.spacedBy(Space.small),verticalAlignment=Alignment.Top){options.forEach{(value,name)->FilterChip(selected=selected==value,onClick={onSelect(value)},label={Text(name)},enabled=enabled)}}}}

/**
 * supportingText appears only for a non-null message, while isError uses containsKey. The test tag
 * joins tag and key, for example "pet-weight". Multiline fields grow from 2 to 6 lines, and all
 * others stay single-line.
 */
@Composable fun DraftField(key:String,label:String,value:String,errors:Map<String,String>,enabled:Boolean,keyboardType:KeyboardType=KeyboardType.Text,multiline:Boolean=false,trailing:(@Composable (()->Unit))?=null,tag:String="pet",onValue:(String)->Unit){ val error=errors[key]; OutlinedTextField(value=value,onValueChange=onValue,modifier=Modifier.fillMaxWidth().testTag("$tag-$key"),enabled=enabled,label={Text(label)},trailingIcon=trailing,supportingText=if(error!=null){{Text(error)}}else null,isError=errors.containsKey(key),keyboardOptions=KeyboardOptions(keyboardType=keyboardType),singleLine=!multiline,maxLines=if(multiline)6 else 1,minLines=if(multiline)2 else 1,shape=RoundedCornerShape(Radius.small)) }

/**
 * today is computed in the Asia/Shanghai zone and passed as both the picker's initial date and its
 * maxDate. Typing and the picker report through the same onValue. The picker opens only while the
 * field is enabled, and its close callback resets open.
 */
@Composable internal fun DateField(key: String, label: String, value: String, errors: Map<String, String>, enabled: Boolean, onValue: (String) -> Unit){ var open by remember{mutableStateOf(false)}; val today=LocalDate.now(ZoneId.of("Asia/Shanghai")); DraftField(key,"$label（YYYY-MM-DD）",value,errors,enabled,trailing={IconButton(onClick={open=true},enabled=enabled){Icon(Icons.Outlined.CalendarMonth,label)}},onValue=onValue); if(open&&enabled)BrandDatePicker(label,value,today,{open=false},maxDate=today,onSelect=onValue) }
