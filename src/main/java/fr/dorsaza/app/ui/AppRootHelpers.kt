package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.dorsaza.app.Look
import fr.dorsaza.app.MainViewModel
import fr.dorsaza.app.Mode
import fr.dorsaza.app.UiState
import fr.dorsaza.core.OpType
import fr.dorsaza.core.Operation

/*
 * Formes de haut niveau des fonctions locales d'AppRoot, appelées par les petites classes AppRoot*
 * qui tiennent les états de navigation (MutableState) au lieu de les capturer. Même logique
 * qu'AppRoot : pile d'écrans en une chaîne de noms séparés par des virgules.
 */

/** Comme navigate d'AppRoot : empile l'écran courant ; entrer dans l'éditeur le remet à blanc. */
internal fun navigate(
    screenState: MutableState<Screen>,
    editingIdState: MutableState<String?>,
    presetTypeState: MutableState<String?>,
    presetPersonState: MutableState<String?>,
    historyState: MutableState<String>,
    target: Screen,
) {
    if (target == screenState.value) return
    if (target == Screen.EDITOR) {
        editingIdState.value = null
        presetTypeState.value = null
        presetPersonState.value = null
    }
    val history = historyState.value
    historyState.value = if (history.isEmpty()) screenState.value.name else "$history,${screenState.value.name}"
    screenState.value = target
}

/** Même chose que [navigate]. */
internal fun appRootNavigate(
    screen: MutableState<Screen>,
    editingId: MutableState<String?>,
    presetType: MutableState<String?>,
    presetPerson: MutableState<String?>,
    history: MutableState<String>,
    target: Screen,
) = navigate(screen, editingId, presetType, presetPerson, history, target)

/** Comme navigateTop d'AppRoot : vide la pile et affiche [target]. */
internal fun navigateTop(historyState: MutableState<String>, screenState: MutableState<Screen>, target: Screen) {
    historyState.value = ""
    screenState.value = target
}

/** Comme goBack d'AppRoot : dépile le dernier écran, ou revient à l'accueil. */
internal fun appRootBack(historyState: MutableState<String>, screenState: MutableState<Screen>) {
    val stack = if (historyState.value.isEmpty()) emptyList() else historyState.value.split(",")
    if (stack.isEmpty()) {
        screenState.value = Screen.HOME
        return
    }
    screenState.value = runCatching { Screen.valueOf(stack.last()) }.getOrDefault(Screen.HOME)
    historyState.value = stack.dropLast(1).joinToString(",")
}

/** Comme edit d'AppRoot : ouvre l'éditeur sur [operation], sans préréglage. */
internal fun appRootEdit(
    editingId: MutableState<String?>,
    presetType: MutableState<String?>,
    presetPerson: MutableState<String?>,
    screen: MutableState<Screen>,
    history: MutableState<String>,
    operation: Operation,
) {
    navigate(screen, editingId, presetType, presetPerson, history, Screen.EDITOR)
    editingId.value = operation.id
    presetType.value = null
    presetPerson.value = null
}

/** Ouvre la fiche d'une personne : [personName] reçoit son nom [name]. */
internal fun appRootOpenPerson(
    screen: MutableState<Screen>,
    editingId: MutableState<String?>,
    presetType: MutableState<String?>,
    presetPerson: MutableState<String?>,
    history: MutableState<String>,
    personName: MutableState<String>,
    name: String,
) {
    personName.value = name
    navigate(screen, editingId, presetType, presetPerson, history, Screen.PERSON)
}

/** Ouvre l'import des SMS MoMo. */
internal fun appRootOpenMomoImport(
    screen: MutableState<Screen>,
    editingId: MutableState<String?>,
    presetType: MutableState<String?>,
    presetPerson: MutableState<String?>,
    history: MutableState<String>,
) = navigate(screen, editingId, presetType, presetPerson, history, Screen.MOMO)

/** Lectures des états d'AppRoot : l'état de l'interface, l'apparence, le mode. */
internal fun appRootUiState(uiState: State<UiState>): UiState = uiState.value
internal fun appRootLook(lookState: State<Look>): Look = lookState.value
internal fun appRootMode(modeState: State<Mode>): Mode = modeState.value

/** Le Body d'AppRoot, branché sur les états tenus par les classes AppRoot*. */
@Composable
internal fun AppRootBody(
    simple: Boolean,
    quickTypeState: MutableState<String?>,
    screenState: MutableState<Screen>,
    editingIdState: MutableState<String?>,
    presetTypeState: MutableState<String?>,
    presetPersonState: MutableState<String?>,
    historyState: MutableState<String>,
    payingFundIdState: MutableState<String?>,
    sheetModeState: MutableState<String?>,
    vm: MainViewModel,
    personNameState: MutableState<String>,
    tontineSummary: String,
    uiState: State<UiState>,
    screen: Screen,
    pad: PaddingValues,
) {
    val go = AppRootNavigateRef(screenState, editingIdState, presetTypeState, presetPersonState, historyState)
    val quickAddType = quickTypeState.value ?: OpType.EXPENSE.name
    Body(
        simple = simple, quickAddType = quickAddType,
        // Comme newOperation d'AppRoot : dépense et revenu par la saisie rapide, le reste par l'éditeur.
        onNew = { type ->
            if (type == OpType.EXPENSE || type == OpType.INCOME) {
                quickTypeState.value = type.name
                go(Screen.QUICK_ADD)
            } else {
                go(Screen.EDITOR)
                presetTypeState.value = type.name
            }
        },
        onOpen = go,
        onEdit = AppRootEditOperation(editingIdState, presetTypeState, presetPersonState, screenState, historyState),
        onPayTontine = { payingFundIdState.value = it.fund.id },
        onStartTontine = vm::createTontine, onUpdateTontine = vm::updateTontine, onEndTontine = vm::deleteTontine,
        onSetAccountBalance = vm::setAccountBalance, onAlignMomoBalance = vm::alignMomoWithSms, onTransfer = vm::transfer,
        onBack = { appRootBack(historyState, screenState) },
        // Comme quickAddDetails d'AppRoot : l'éditeur remplace la saisie rapide sans empiler.
        onDetails = {
            presetTypeState.value = quickAddType
            presetPersonState.value = null
            editingIdState.value = null
            screenState.value = Screen.EDITOR
        },
        // Comme newForPerson d'AppRoot : préréglages posés avant et après navigate.
        onNewForPerson = { type, person ->
            presetTypeState.value = type.name
            presetPersonState.value = person
            editingIdState.value = null
            go(Screen.EDITOR)
            presetTypeState.value = type.name
            presetPersonState.value = person
        },
        screen = screen, model = vm, selectedPerson = personNameState.value,
        onOpenPerson = AppRootOpenPerson(screenState, editingIdState, presetTypeState, presetPersonState, historyState, personNameState),
        tontineName = tontineSummary, state = uiState.value, padding = pad,
        newSheet = { sheetModeState.value = "other" },
    )
}
