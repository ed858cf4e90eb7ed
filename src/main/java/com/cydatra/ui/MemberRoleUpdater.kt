/*
 * Forwards a role chosen for one room member to the shared updateMember routine, as a (String) ->
 * Unit callback. It captures the same values as the permissions and status updaters: the member,
 * scope, room id, auth token, error, loading and data states, and all room form states. Every call
 * passes these through by position and names only the role. The member is fixed at construction,
 * so each instance serves exactly one member.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import com.cydatra.data.models.ManagedRoomMember
import com.cydatra.data.models.RoomManagementResponse
import com.cydatra.data.models.RoomMediaTrack
import kotlinx.coroutines.CoroutineScope

/**
 * authToken is nullable and is forwarded without any check here, so handling a null token is left
 * to updateMember. The states are held by reference, and repeated calls on one instance all use
 * the same objects.
 */
internal class MemberRoleUpdater(
    private val member: ManagedRoomMember,
    private val scope: CoroutineScope,
    private val roomId: String,
    private val errorState: MutableState<String?>,
    private val app: CydaTraApp,
    private val authToken: String?,
    private val loadingState: MutableState<Boolean>,
    private val dataState: MutableState<RoomManagementResponse?>,
    private val displayNameState: MutableState<String>,
    private val roomTypeState: MutableState<String>,
    private val joinPolicyState: MutableState<String>,
    private val maxParticipantsState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val musicEnabledState: MutableState<Boolean>,
    private val musicSourceTypeState: MutableState<String>,
    private val musicTitleState: MutableState<String>,
    private val musicUrlState: MutableState<String>,
    private val musicYoutubeUrlState: MutableState<String>,
    private val musicPlaybackStartedAtState: MutableState<String>,
    private val musicDurationModeState: MutableState<String>,
    private val musicDurationValueState: MutableState<String>,
    private val musicDurationUnitState: MutableState<String>,
    private val musicSelectedTrackIdState: MutableState<Int?>,
    private val musicPlaybackModeState: MutableState<String>,
    private val musicPlaylistState: MutableState<List<RoomMediaTrack>>,
    private val messageEnabledState: MutableState<Boolean>,
    private val messageUrlState: MutableState<String>,
    private val messageTextState: MutableState<String>,
    private val messageScrollState: MutableState<Boolean>,
    private val messageDurationModeState: MutableState<String>,
    private val messageDurationValueState: MutableState<String>,
    private val messageDurationUnitState: MutableState<String>,
    private val sceneEnabledState: MutableState<Boolean>,
    private val sceneVisualModeState: MutableState<String>,
    private val sceneImageUrlState: MutableState<String>,
    private val sceneFitState: MutableState<String>,
    private val sceneVideoOpacityState: MutableState<String>,
) : (String) -> Unit {
    // The role string is passed exactly as given, with no trimming, validation or empty check, so
    // invoke("") sends an empty role. Permissions and status are not named, so those parameters
    // fall back to updateMember's defaults.
    override fun invoke(role: String) =
        updateMember(scope, roomId, errorState, app, authToken, loadingState, dataState, displayNameState, roomTypeState, joinPolicyState, maxParticipantsState, descriptionState, musicEnabledState, musicSourceTypeState, musicTitleState, musicUrlState, musicYoutubeUrlState, musicPlaybackStartedAtState, musicDurationModeState, musicDurationValueState, musicDurationUnitState, musicSelectedTrackIdState, musicPlaybackModeState, musicPlaylistState, messageEnabledState, messageUrlState, messageTextState, messageScrollState, messageDurationModeState, messageDurationValueState, messageDurationUnitState, sceneEnabledState, sceneVisualModeState, sceneImageUrlState, sceneFitState, sceneVideoOpacityState, member, role = role)
}
