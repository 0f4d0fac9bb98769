/*
 * Shows one screen at a time from saveable Compose state, collecting the view model's flows and
 * routing between screens without a navigation library. The current screen and a back stack move
 * together: the back stack is a comma-joined string of Screen names that navigate pushes onto,
 * navigateTop clears and goBack pops. Helper functions set the editor presets (editingId,
 * presetType, presetPerson) before or after navigating, and EditorScreen reads them when it
 * composes. Framed screens are drawn by Body, either inside the Citron Scaffold with its bottom
 * bar or inside ScreenFrame, and titleOf supplies the header text for ScreenFrame.
 */
package fr.dorsaza.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.dorsaza.app.Look
import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.Mode
import fr.dorsaza.app.UiState
import fr.dorsaza.core.Fund
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation
import fr.dorsaza.core.TontineStatus
import java.time.YearMonth

/**
 * Racine de l'application : l'écran affiché est un simple état Compose, sans bibliothèque de
 * routage. Une pile explicite de noms d'écrans sert au retour Android.
 */
@Composable
fun AppRoot(vm: MainViewModel) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection stops while the
    // lifecycle is below STARTED and resumes with the latest value.
    val state by vm.ui.collectAsStateWithLifecycle()
    val pendingDeletion by vm.deletedOperation.collectAsStateWithLifecycle()
    val momoImport by vm.momoImport.collectAsStateWithLifecycle()
    val momoOpenRequests by vm.momoOpenRequests.collectAsStateWithLifecycle()
    val look by vm.look.collectAsStateWithLifecycle()
    val mode by vm.mode.collectAsStateWithLifecycle()
    // OpenDocument gives a null uri when the user cancels the picker, so addMomoFile is only
    // called for a real selection.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::addMomoFile)
    }

    // Navigation : état conservé par rememberSaveable.
    val snackbar = remember { SnackbarHostState() }
    // Used only for the settings screen, under the key "reglages", so the settings screen keeps
    // its saveable state between visits.
    val saveableStateHolder = rememberSaveableStateHolder()
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    // The stack is kept as a single String so rememberSaveable can store it. After HOME → MORE →
    // ACCOUNTS it holds "HOME,MORE", and screen holds ACCOUNTS.
    var backStack by rememberSaveable { mutableStateOf("") }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    // The OpType is stored by name and parsed back with valueOf inside runCatching, so an unknown
    // name becomes a null preset.
    var presetType by rememberSaveable { mutableStateOf<String?>(null) } // OpType name
    var presetPerson by rememberSaveable { mutableStateOf<String?>(null) }
    var quickAddType by rememberSaveable { mutableStateOf(OpType.EXPENSE.name) }
    var selectedPerson by rememberSaveable { mutableStateOf("") }
    var selectedLegal by rememberSaveable { mutableStateOf("") }
    var payingTontine by rememberSaveable { mutableStateOf<String?>(null) } // fund id
    // "other" is the only value set in this file. NewOperationSheet gets multiAccount = true when
    // newSheet is "other".
    var newSheet by rememberSaveable { mutableStateOf<String?>(null) } // mode de la feuille « nouvelle opération », null si fermée
    val citron = look == Look.CITRON
    val simple = mode == Mode.SIMPLE

    // Navigating to the current screen does nothing, so the same name is never pushed twice in a
    // row. Entering the editor clears all three presets, so callers that want presets must set
    // them after this call.
    fun navigate(next: Screen) {
        if (next == screen) return
        if (next == Screen.EDITOR) {
            editingId = null
            presetType = null
            presetPerson = null
        }
        backStack = if (backStack.isEmpty()) screen.name else "$backStack,${screen.name}"
        screen = next
    }
    // Used by the Citron bottom bar. Clearing the stack means Back from any tab goes straight to
    // HOME instead of back through earlier tabs.
    fun navigateTop(next: Screen) {
        backStack = ""
        screen = next
    }
    // Pops the last name: with "HOME,MORE" the screen becomes MORE and the stack becomes "HOME".
    // An empty stack or a name that is not a Screen leads to HOME.
    fun goBack() {
        val stack = if (backStack.isEmpty()) emptyList() else backStack.split(",")
        if (stack.isEmpty()) {
            screen = Screen.HOME
            return
        }
        screen = runCatching { Screen.valueOf(stack.last()) }.getOrDefault(Screen.HOME)
        backStack = stack.dropLast(1).joinToString(",")
    }
    // Keyed on the request counter, so the effect runs again each time the value changes. A
    // positive value opens the import screen, and only then is the request consumed.
    LaunchedEffect(momoOpenRequests) {
        if (momoOpenRequests > 0) {
            navigate(Screen.MOMO)
            vm.consumeMomoOpenRequest()
        }
    }

    // Gets the pending deletion together with the undo and clear callbacks, and shows through the
    // shared snackbar host.
    DeletedSnackbarEffect(pendingDeletion, snackbar, vm::undoDelete, vm::clearDeleted)

    // Le retour système est intercepté partout sauf sur l'accueil.
    BackHandler(enabled = screen != Screen.HOME) { goBack() }

    // Dépense et revenu passent par la saisie rapide ; les autres types ouvrent l'éditeur.
    fun newOperation(type: OpType) {
        // Expense and income go to the quick-add screen, which reads quickAddType. Other types set
        // presetType only after navigate, because navigate(EDITOR) would otherwise erase it.
        if (type == OpType.EXPENSE || type == OpType.INCOME) {
            quickAddType = type.name
            navigate(Screen.QUICK_ADD)
        } else {
            navigate(Screen.EDITOR)
            presetType = type.name
        }
    }
    // navigate(EDITOR) remet les préréglages à zéro : on les fixe après.
    fun edit(op: Operation) {
        // Sets the edited id after navigate for the same reason: navigate(EDITOR) resets editingId
        // and the presets to null.
        navigate(Screen.EDITOR)
        editingId = op.id
        presetType = null
        presetPerson = null
    }
    fun newForPerson(type: OpType, person: String) {
        presetType = type.name
        presetPerson = person
        editingId = null
        // The presets are assigned again after navigate, because navigate(EDITOR) clears them
        // whenever the editor was not already on screen.
        navigate(Screen.EDITOR)
        presetType = type.name
        presetPerson = person
    }
    // La saisie rapide est remplacée par l'éditeur, sans empiler d'écran.
    fun quickAddDetails() {
        // Changes screen directly instead of calling navigate, so quick add is replaced and not
        // pushed. From HOME → QUICK_ADD (stack "HOME"), details opens EDITOR with the same stack,
        // and Back returns to HOME. The type chosen in quick add becomes the editor's preset.
        presetType = quickAddType
        presetPerson = null
        editingId = null
        screen = Screen.EDITOR
    }

    // ── Sheets & dialogues globaux ────────────────────────────────────────────
    payingTontine?.let { fundId ->
        val fund = state.tontines.firstOrNull { it.fund.id == fundId }
        // If no tontine matches the stored id, no dialog is shown, and payingTontine keeps its
        // value.
        if (fund != null) {
            PayTontineDialog(
                status = fund,
                accounts = state.accounts,
                onDismiss = { payingTontine = null },
                onConfirm = { month, amount, accountId ->
                    vm.payTontine(fund.fund.id, month, amount, accountId); payingTontine = null
                },
            )
        }
    }
    // The sheet's choices go through newOperation. The import choice pushes MOMO onto the stack
    // like other navigation.
    if (newSheet != null) {
        NewOperationSheet(
            multiAccount = newSheet == "other",
            onDismiss = { newSheet = null },
            onPick = ::newOperation,
            onImportMomo = { navigate(Screen.MOMO) },
        )
    }

    // ── Destination ───────────────────────────────────────────────────────────
    val tontineName = state.tontines.firstOrNull()?.let { "${it.paidCount} mois payés sur ${it.fund.members}" } ?: "Suivre ma tontine"
    // A remembered one-slot array holds the last top-level screen. Writing to it during
    // composition triggers no recomposition, and while a non-top-level screen is shown it keeps
    // the tab that was open before.
    val mainTab = remember { arrayOf(Screen.HOME) }
    if (screen.isTopLevel) mainTab[0] = screen
    val tabNow = mainTab[0]
    // In Citron, every top-level screen maps to the same target "onglets", so switching tabs runs
    // no transition; only entering or leaving the tab group animates. Otherwise each Screen is its
    // own target.
    AnimatedContent(
        targetState = if (citron && screen.isTopLevel) "onglets" else screen,
        transitionSpec = {
            fadeIn(tween(260, 60)) + slideInVertically(tween(300), initialOffsetY = { it / 30 }) togetherWith fadeOut(tween(140))
        },
        label = "ecran",
    ) { routed ->
    val shownScreen = (routed as? Screen) ?: tabNow
    when (shownScreen) {
        // L'éditeur s'affiche en plein écran, sans cadre.
        Screen.EDITOR -> {
            // When op is null, the editor starts a new operation, and onDelete is null, so
            // deletion is offered only when an existing operation is found.
            val op = vm.findOperation(editingId)
            EditorScreen(
                existing = op,
                type = presetType?.let { runCatching { OpType.valueOf(it) }.getOrNull() },
                defaultPerson = presetPerson,
                categories = state.categories,
                allCategories = state.allCategories,
                accounts = state.accounts.map { it.account },
                funds = state.document.funds.filter { !it.deleted },
                onSave = { draft -> vm.saveOperation(op, draft); goBack() },
                onDelete = op?.let { held -> { vm.deleteOperation(held); goBack() } },
                onBack = { goBack() },
            )
        }

        Screen.CATEGORIES -> CategoriesScreen(
            categories = state.categories,
            onAdd = vm::addCategory,
            onRename = vm::renameCategory,
            onDelete = vm::deleteCategory,
            onBack = { goBack() },
        )

        // The settings screen gets navigate and goBack, so it can push further screens and return.
        Screen.SETTINGS -> saveableStateHolder.SaveableStateProvider("reglages") { AppRootSettings(vm, ::navigate, state, look, mode, ::goBack) }

        Screen.ABOUT -> AboutScreen(
            onOpenLegal = { selectedLegal = it; navigate(Screen.LEGAL) },
            onOpenCoffee = { navigate(Screen.COFFEE) },
            onBack = { goBack() },
        )

        // selectedLegal is set by AboutScreen's callback just before navigating here.
        Screen.LEGAL -> LegalScreen(selectedLegal) { goBack() }

        Screen.MOMO -> MomoImportScreen(
            state = momoImport,
            onAnalyzeText = vm::addMomoText,
            onPickFile = { filePicker.launch(arrayOf("*/*")) },
            onPeriod = vm::setMomoPeriod,
            onChoice = vm::setMomoChoice,
            onImport = vm::confirmMomoImport,
            onClear = vm::clearMomo,
            onDismissNotice = vm::dismissMomoNotice,
            onBack = { goBack() },
        )

        else -> when {
            // Outside Citron, in full mode, home is MonthScreen, which takes the snackbar host and
            // its own navigation callbacks instead of a frame from Body.
            shownScreen == Screen.HOME && !citron && !simple -> MonthScreen(
                ui = state,
                onPreviousMonth = vm::previousMonth,
                onNextMonth = vm::nextMonth,
                onNewOperation = { navigate(Screen.EDITOR) },
                onOpenMore = { navigate(Screen.MORE) },
                onOpenSettings = { navigate(Screen.SETTINGS) },
                onSyncNow = vm::syncNow,
                onOpenMomo = { navigate(Screen.MOMO) },
                onEdit = { edit(it) },
                onOpen = ::navigate,
                onPayTontine = { payingTontine = it.fund.id },
                snackbar = snackbar,
            )
            // Thème Citron : les onglets principaux vivent dans un Scaffold avec barre du bas.
            citron && shownScreen.isTopLevel -> Scaffold(
                bottomBar = {
                    CitronBottomBar(
                        current = shownScreen,
                        fullMode = !simple,
                    ) { to ->
                        if (!simple && to == Screen.QUICK_ADD) newSheet = "other"
                        else navigateTop(to)
                    }
                },
                snackbarHost = { SnackbarHost(snackbar) },
            ) { padding ->
                Body(simple = simple, quickAddType = quickAddType, onNew = ::newOperation, onOpen = ::navigate, onEdit = ::edit,
                    onPayTontine = { payingTontine = it.fund.id }, onStartTontine = vm::createTontine, onUpdateTontine = vm::updateTontine, onEndTontine = vm::deleteTontine, onSetAccountBalance = vm::setAccountBalance, onAlignMomoBalance = vm::alignMomoWithSms, onTransfer = vm::transfer,
                    onBack = ::goBack, onDetails = ::quickAddDetails, onNewForPerson = ::newForPerson,
                    screen = shownScreen, model = vm, selectedPerson = selectedPerson,
                    onOpenPerson = { selectedPerson = it; navigate(Screen.PERSON) },
                    tontineName = tontineName, state = state, padding = padding, newSheet = { newSheet = "other" },
                )
            }
            // Sinon : en-tête classique, avec retour hors de l'accueil.
            else -> ScreenFrame(
                title = titleOf(selectedPerson, shownScreen),
                onBack = if (shownScreen == Screen.HOME) null else { { goBack() } },
                snackbar = snackbar,
                // Home in Simple mode has no bottom bar: its header leads to the Plus screen, as in the other variants.
                actions = { if (shownScreen == Screen.HOME) TextButton(onClick = { navigate(Screen.MORE) }) { BanText("Plus") } },
            ) { padding ->
                Body(simple = simple, quickAddType = quickAddType, onNew = ::newOperation, onOpen = ::navigate, onEdit = ::edit,
                    onPayTontine = { payingTontine = it.fund.id }, onStartTontine = vm::createTontine, onUpdateTontine = vm::updateTontine, onEndTontine = vm::deleteTontine, onSetAccountBalance = vm::setAccountBalance, onAlignMomoBalance = vm::alignMomoWithSms, onTransfer = vm::transfer,
                    onBack = ::goBack, onDetails = ::quickAddDetails, onNewForPerson = ::newForPerson,
                    screen = shownScreen, model = vm, selectedPerson = selectedPerson,
                    onOpenPerson = { selectedPerson = it; navigate(Screen.PERSON) },
                    tontineName = tontineName, state = state, padding = padding, newSheet = { newSheet = "other" },
                )
            }
        }
    }
    }

}

/**
 * Screens not listed, HOME among them, get "Ban". PERSON shows the selected person's name.
 */
private fun titleOf(personName: String, screen: Screen) = when (screen) {
    Screen.QUICK_ADD -> "Nouvelle opération"
    Screen.DEBTS -> "Dettes"
    Screen.PERSON -> personName
    Screen.TONTINE -> "Tontine"
    Screen.SECURITY -> "Sécurité et sauvegarde"
    Screen.ACCOUNTS -> "Mes comptes"
    Screen.REPORT -> "Bilan"
    Screen.COFFEE -> "Offrir un café"
    Screen.OPS -> "Historique"
    Screen.MORE -> "Plus"
    else -> "Ban"
}

/**
 * Contenu des écrans affichés dans un cadre (Scaffold Citron ou ScreenFrame).
 */
@Composable
internal fun Body(
    simple: Boolean,
    quickAddType: String,
    onNew: (OpType) -> Unit,
    onOpen: (Screen) -> Unit,
    onEdit: (Operation) -> Unit,
    onPayTontine: (TontineStatus) -> Unit,
    onStartTontine: (String, Long, Int, YearMonth, YearMonth?, Long, Int) -> String?,
    onUpdateTontine: (Fund) -> String?,
    onEndTontine: (String) -> Unit,
    onSetAccountBalance: (String, Long) -> Unit,
    onAlignMomoBalance: () -> Unit,
    onTransfer: (String, String, Long, String) -> String?,
    onBack: () -> Unit,
    onDetails: () -> Unit,
    onNewForPerson: (OpType, String) -> Unit,
    screen: Screen,
    model: MainViewModel,
    selectedPerson: String,
    onOpenPerson: (String) -> Unit,
    tontineName: String,
    state: UiState,
    padding: PaddingValues,
    newSheet: () -> Unit,
) = when (screen) {
    // Home is SimpleHome in Simple mode, in Citron as well as in the plain frame, and CitronHome
    // otherwise. In SimpleHome, onMore opens the new-operation sheet and not the MORE screen.
    Screen.HOME -> if (simple) SimpleHome(
        ui = state,
        contentPadding = padding,
        onNewOperation = onNew,
        onGo = onOpen,
        onEdit = onEdit,
        onPayTontine = onPayTontine,
        onMore = newSheet,
        onSync = model::syncNow,
    ) else CitronHome(
        ui = state,
        contentPadding = padding,
        onGo = onOpen,
        onPerson = onOpenPerson,
        onEdit = onEdit,
        onDelete = model::deleteOperation,
        onPayTontine = onPayTontine,
        onAlignMomo = onAlignMomoBalance,
        onSync = model::syncNow,
    )

    Screen.OPS -> OpsScreen(
        ui = state,
        contentPadding = padding,
        onPrevious = model::previousMonth,
        onNext = model::nextMonth,
        onEdit = onEdit,
        onDelete = model::deleteOperation,
    )

    Screen.REPORT -> ReportScreen(state, padding)

    // The flag tells MoreScreen whether at least one tontine exists.
    Screen.MORE -> MoreScreen(padding, tontineName, state.tontines.isNotEmpty(), onOpen)

    // Every figure comes from operations that are not deleted. Categories are ordered by use, so
    // with counts {a: 5, b: 2}, a comes before b, and unused categories count as 0. The starting
    // account is the one of the most recently updated expense or income.
    Screen.QUICK_ADD -> {
        val operations = state.document.operations.filter { !it.deleted }
        val usageByCategory = operations.mapNotNull { it.categoryId }.groupingBy { it }.eachCount()
        val expenseIncome = operations.filter { it.type == OpType.EXPENSE || it.type == OpType.INCOME }
        val favorite = expenseIncome.maxByOrNull { it.updatedAt }
        QuickAddScreen(
            accounts = state.accounts,
            initialType = OpType.valueOf(quickAddType),
            initialAccountId = favorite?.accountId,
            categories = state.categories.sortedByDescending { usageByCategory[it.id] ?: 0 },
            lastCategoryId = { type ->
                operations.filter { it.type == type && it.categoryId != null }
                    .maxByOrNull { it.updatedAt }?.categoryId
            },
            contentPadding = padding,
            onSave = { type, amount, categoryId, accountId ->
                model.quickAdd(type, amount, categoryId, accountId); onBack()
            },
            onMoreOptions = onDetails,
        )
    }

    Screen.DEBTS -> DebtsScreen(state, padding, onOpenPerson)

    Screen.PERSON -> PersonScreen(
        ui = state,
        name = selectedPerson,
        contentPadding = padding,
        onRepay = onNewForPerson,
        onEdit = onEdit,
        onDelete = model::deleteOperation,
    )

    Screen.TONTINE -> TontineScreen(
        ui = state,
        contentPadding = padding,
        onPay = onPayTontine,
        onCreate = onStartTontine,
        onUpdate = onUpdateTontine,
        onDelete = onEndTontine,
    )

    Screen.ACCOUNTS -> AccountsScreen(
        ui = state,
        contentPadding = padding,
        onSetBalance = onSetAccountBalance,
        onAlignMomo = onAlignMomoBalance,
        onTransfer = onTransfer,
        onAddAccount = model::addAccount,
        onDeleteAccount = model::deleteAccount,
    )

    Screen.COFFEE -> CoffeeScreen(padding)

    // The security screen gets the view model's security value directly.
    Screen.SECURITY -> SecurityScreen(padding, model.security)

    // Les écrans sans cadre sont gérés directement dans AppRoot.
    else -> Unit
}
