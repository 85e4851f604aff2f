/*
 * Declares the chat client's HTTP API as a single Retrofit interface. Each suspend method maps to
 * one endpoint path, resolved against the base URL of whichever Retrofit instance creates it.
 * Every method returns an ApiEnvelope around a payload type: a typed DTO, EmptyBody, or a raw Gson
 * JsonElement that the caller has to interpret. Path placeholders are filled from @Path arguments,
 * and nullable @Query arguments are left out of the URL when null. Kotlin default arguments fill
 * in page sizes before Retrofit sees the call. The interface holds no state, so any ordering
 * between calls is up to the callers.
 */
package cn.prilavik.chat.data.api

import com.google.gson.JsonElement
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit implements this interface at runtime. Every method therefore needs exactly one HTTP
 * method annotation, and every parameter needs a Retrofit annotation, or Retrofit rejects the
 * method when it parses it.
 */
interface ApiService {
    /**
     * The payload is typed as EmptyBody, so only the envelope and the HTTP status carry a result
     * here.
     */
    @GET("health")
    suspend fun health(): ApiEnvelope<EmptyBody>

    @GET("config/public")
    suspend fun publicConfig(): ApiEnvelope<PublicConfigDto>

    @GET("app/version")
    suspend fun appVersion(): ApiEnvelope<AppVersionDto>

    @POST("auth/email-code")
    suspend fun emailCode(@Body body: EmailCodeReq): ApiEnvelope<EmailCodeData>

    @POST("auth/register")
    suspend fun register(@Body body: RegisterReq): ApiEnvelope<AuthData>

    @POST("auth/login")
    suspend fun login(@Body body: LoginReq): ApiEnvelope<AuthData>

    /**
     * Neither refresh nor logout takes any parameter, so nothing that identifies the session is
     * passed through these signatures.
     */
    @POST("auth/refresh")
    suspend fun refresh(): ApiEnvelope<AuthData>

    @POST("auth/logout")
    suspend fun logout(): ApiEnvelope<EmptyBody>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordReq): ApiEnvelope<EmptyBody>

    @GET("me")
    suspend fun me(): ApiEnvelope<UserDto>

    /**
     * updateMe and updateEmail both return the updated UserDto. They differ in path: updateMe uses
     * PATCH on the me path, while updateEmail posts to its own subpath.
     */
    @PATCH("me")
    suspend fun updateMe(@Body body: UpdateMeReq): ApiEnvelope<UserDto>

    @POST("me/email")
    suspend fun updateEmail(@Body body: UpdateEmailReq): ApiEnvelope<UserDto>

    @POST("me/password")
    suspend fun changePassword(@Body body: PasswordReq): ApiEnvelope<EmptyBody>

    @POST("me/payment-password")
    suspend fun updatePaymentPassword(@Body body: PaymentPasswordReq): ApiEnvelope<PaymentPasswordData>

    @GET("me/privacy")
    suspend fun privacy(): ApiEnvelope<PrivacyData>

    @PATCH("me/privacy")
    suspend fun updatePrivacy(@Body body: PrivacyUpdateReq): ApiEnvelope<PrivacyData>

    // Retrofit's @DELETE does not allow a request body, so the body-carrying form is declared explicitly.
    @HTTP(method = "DELETE", path = "me", hasBody = true)
    suspend fun deleteMe(@Body body: DeleteAccountReq): ApiEnvelope<EmptyBody>

    /**
     * appeal and submitAppeal share the me/appeal path, separated only by GET and POST. Both
     * return an untyped JsonElement, so callers must check the response shape themselves.
     */
    @GET("me/appeal")
    suspend fun appeal(): ApiEnvelope<JsonElement>

    @POST("me/appeal")
    suspend fun submitAppeal(@Body body: AppealReq): ApiEnvelope<JsonElement>

    @GET("invite/summary")
    suspend fun inviteSummary(): ApiEnvelope<InviteSummaryDto>

    /**
     * Paging works by cursor. A first page passes no before value, and the parameter is then
     * dropped from the URL. Later pages pass a before value. limit is always sent and defaults to
     * 30.
     */
    @GET("invite/records")
    suspend fun inviteRecords(
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<InviteRecordsData>

    /**
     * groupId is optional. For example, user(42) requests users/42, and user(42, 7) requests
     * users/42?groupId=7.
     */
    @GET("users/{id}")
    suspend fun user(@Path("id") id: Long, @Query("groupId") groupId: Long? = null): ApiEnvelope<UserDetailData>

    /**
     * The parameter order differs from moments(): limit comes before before here. A positional
     * call like userMoments(id, 10) therefore sets the page size, not the cursor. The default page
     * size is 6.
     */
    @GET("users/{id}/moments")
    suspend fun userMoments(
        @Path("id") id: Long,
        @Query("limit") limit: Int = 6,
        @Query("before") before: Long? = null,
    ): ApiEnvelope<MomentsData>

    @POST("users/{id}/share")
    suspend fun shareUserCard(@Path("id") id: Long, @Body body: ShareUserCardReq): ApiEnvelope<ShareUserCardData>

    /**
     * q is a non-null String. Retrofit URL-encodes query values, so callers do not need to escape
     * spaces or symbols typed by the user.
     */
    @GET("users/search")
    suspend fun searchUsers(@Query("q") q: String): ApiEnvelope<UserSearchData>

    @GET("lookup")
    suspend fun lookup(@Query("q") q: String): ApiEnvelope<LookupData>

    @GET("friends")
    suspend fun friends(): ApiEnvelope<FriendListData>

    @GET("contact-groups")
    suspend fun contactGroups(): ApiEnvelope<ContactGroupsData>

    /**
     * Create and rename send the same ContactGroupReq body and both return a ContactGroupWrapper.
     * Rename addresses the group by id with PATCH.
     */
    @POST("contact-groups")
    suspend fun createContactGroup(@Body body: ContactGroupReq): ApiEnvelope<ContactGroupWrapper>

    @PATCH("contact-groups/{id}")
    suspend fun renameContactGroup(@Path("id") id: Long, @Body body: ContactGroupReq): ApiEnvelope<ContactGroupWrapper>

    @DELETE("contact-groups/{id}")
    suspend fun deleteContactGroup(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    /**
     * Membership is set with a PUT to the members subpath, separate from the PATCH that renames
     * the group. The two edits go to different URLs.
     */
    @PUT("contact-groups/{id}/members")
    suspend fun setContactGroupMembers(
        @Path("id") id: Long,
        @Body body: ContactGroupMembersReq,
    ): ApiEnvelope<ContactGroupWrapper>

    /**
     * group and groupPreview both return GroupDetailData but use different paths: groups/{id} and
     * groups/{id}/preview.
     */
    @GET("groups/{id}")
    suspend fun group(@Path("id") id: Long): ApiEnvelope<GroupDetailData>

    @PATCH("groups/{id}")
    suspend fun updateGroup(@Path("id") id: Long, @Body body: UpdateGroupReq): ApiEnvelope<GroupWrapper>

    @POST("groups/{id}/upgrade")
    suspend fun upgradeGroup(@Path("id") id: Long): ApiEnvelope<GroupWrapper>

    @DELETE("groups/{id}")
    suspend fun disbandGroup(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @POST("groups/{id}/report")
    suspend fun reportGroup(@Path("id") id: Long, @Body body: ReportReq): ApiEnvelope<EmptyBody>

    @GET("groups/{id}/meeting/comments")
    suspend fun groupMeetingComments(@Path("id") id: Long): ApiEnvelope<JsonElement>

    @POST("groups/{id}/meeting/comments")
    suspend fun sendMeetingComment(
        @Path("id") id: Long,
        @Body body: GroupMeetingCommentReq,
    ): ApiEnvelope<JsonElement>

    /**
     * Adding a user to the blacklist sends that user in a JSON body.
     */
    @POST("groups/{id}/blacklist")
    suspend fun addGroupBlacklist(@Path("id") id: Long, @Body body: GroupBlacklistReq): ApiEnvelope<EmptyBody>

    @DELETE("groups/{id}/blacklist")
    suspend fun removeGroupBlacklist(@Path("id") id: Long, @Query("userId") userId: Long): ApiEnvelope<EmptyBody>

    @GET("groups/{id}/blacklist")
    suspend fun groupBlacklist(@Path("id") id: Long): ApiEnvelope<GroupBlacklistData>

    @POST("users/{id}/report")
    suspend fun reportUser(@Path("id") id: Long, @Body body: ReportReq): ApiEnvelope<EmptyBody>

    /**
     * Sending a friend request, accepting it and rejecting it all return a RequestWrapper. Accept
     * and reject address the request by its own id, not by a user id.
     */
    @POST("friends/requests")
    suspend fun sendFriendRequest(@Body body: FriendRequestReq): ApiEnvelope<RequestWrapper>

    @GET("friends/requests")
    suspend fun friendRequests(): ApiEnvelope<FriendRequestsData>

    @POST("friends/requests/{id}/accept")
    suspend fun acceptFriendRequest(@Path("id") id: Long): ApiEnvelope<RequestWrapper>

    @POST("friends/requests/{id}/reject")
    suspend fun rejectFriendRequest(@Path("id") id: Long): ApiEnvelope<RequestWrapper>

    @PATCH("friends/{userId}")
    suspend fun updateRemark(@Path("userId") userId: Long, @Body body: RemarkReq): ApiEnvelope<EmptyBody>

    @DELETE("friends/{userId}")
    suspend fun deleteFriend(@Path("userId") userId: Long): ApiEnvelope<DeleteFriendData>

    @GET("groups/search")
    suspend fun searchGroups(@Query("q") q: String): ApiEnvelope<GroupSearchData>

    /**
     * The POST and GET on groups/{id}/join-requests differ only in method. The POST files a
     * request with a JoinGroupReq body and returns EmptyBody. The GET returns
     * GroupJoinRequestsData.
     */
    @POST("groups/{id}/join-requests")
    suspend fun requestJoinGroup(@Path("id") id: Long, @Body body: JoinGroupReq): ApiEnvelope<EmptyBody>

    @GET("groups/{id}/join-requests")
    suspend fun groupJoinRequests(@Path("id") id: Long): ApiEnvelope<GroupJoinRequestsData>

    /**
     * Approve and reject take two path ids, the group first and then the request. Swapping them
     * addresses a different resource.
     */
    @POST("groups/{id}/join-requests/{requestId}/approve")
    suspend fun approveJoinRequest(
        @Path("id") id: Long,
        @Path("requestId") requestId: Long,
    ): ApiEnvelope<EmptyBody>

    @POST("groups/{id}/join-requests/{requestId}/reject")
    suspend fun rejectJoinRequest(
        @Path("id") id: Long,
        @Path("requestId") requestId: Long,
    ): ApiEnvelope<EmptyBody>

    @GET("groups/{id}/preview")
    suspend fun groupPreview(@Path("id") id: Long): ApiEnvelope<GroupDetailData>

    @POST("groups/{id}/share")
    suspend fun shareGroup(@Path("id") id: Long, @Body body: GroupShareReq): ApiEnvelope<GroupShareData>

    @GET("groups/mine")
    suspend fun myGroups(): ApiEnvelope<MyGroupsData>

    @POST("groups")
    suspend fun createGroup(@Body body: CreateGroupReq): ApiEnvelope<CreateGroupData>

    /**
     * joinGroup posts with no body to groups/{id}/join and returns JoinGroupData. requestJoinGroup
     * instead posts a JoinGroupReq to the join-requests path.
     */
    @POST("groups/{id}/join")
    suspend fun joinGroup(@Path("id") id: Long): ApiEnvelope<JoinGroupData>

    @POST("groups/{id}/leave")
    suspend fun leaveGroup(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @POST("groups/{id}/members")
    suspend fun addGroupMembers(@Path("id") id: Long, @Body body: AddMembersReq): ApiEnvelope<GroupDetailData>

    @DELETE("groups/{id}/members/{userId}")
    suspend fun removeGroupMember(@Path("id") id: Long, @Path("userId") userId: Long): ApiEnvelope<EmptyBody>

    @PATCH("groups/{id}/members/{userId}/nickname")
    suspend fun updateGroupNickname(
        @Path("id") id: Long,
        @Path("userId") userId: Long,
        @Body body: GroupNicknameReq,
    ): ApiEnvelope<MemberWrapper>

    @GET("groups/{id}/mention-candidates")
    suspend fun mentionCandidates(@Path("id") id: Long): ApiEnvelope<MentionCandidatesData>

    /**
     * startGroupMeeting and joinGroupMeeting share the path groups/{id}/meeting. One is a POST
     * with a start body and the other is a GET returning GroupMeetingJoinData. Ending, muting and
     * kicking each use their own subpath.
     */
    @POST("groups/{id}/meeting")
    suspend fun startGroupMeeting(@Path("id") id: Long, @Body body: GroupMeetingStartReq): ApiEnvelope<GroupMeetingStartData>

    @POST("groups/{id}/meeting/end")
    suspend fun endGroupMeeting(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @POST("groups/{id}/meeting/mute")
    suspend fun muteMeetingMember(@Path("id") id: Long, @Body body: MeetingMuteReq): ApiEnvelope<EmptyBody>

    @POST("groups/{id}/meeting/kick")
    suspend fun kickMeetingMember(@Path("id") id: Long, @Body body: MeetingKickReq): ApiEnvelope<EmptyBody>

    @GET("groups/{id}/meeting")
    suspend fun joinGroupMeeting(@Path("id") id: Long): ApiEnvelope<GroupMeetingJoinData>

    /**
     * Muting a member and granting admin rights both address the member by group id and user id,
     * and both return the updated member in a MemberWrapper.
     */
    @POST("groups/{id}/members/{userId}/mute")
    suspend fun muteGroupMember(
        @Path("id") id: Long,
        @Path("userId") userId: Long,
        @Body body: MuteMemberReq,
    ): ApiEnvelope<MemberWrapper>

    @POST("groups/{id}/members/{userId}/admin")
    suspend fun setGroupMemberAdmin(
        @Path("id") id: Long,
        @Path("userId") userId: Long,
        @Body body: SetAdminReq,
    ): ApiEnvelope<MemberWrapper>

    @POST("groups/{id}/transfer")
    suspend fun transferGroupOwner(@Path("id") id: Long, @Body body: TransferOwnerReq): ApiEnvelope<EmptyBody>

    @POST("users/{id}/block")
    suspend fun blockUser(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @DELETE("users/{id}/block")
    suspend fun unblockUser(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @GET("users/blocked")
    suspend fun blockedUsers(): ApiEnvelope<BlockedUsersData>

    @POST("upload")
    @Multipart
    suspend fun upload(@Part file: MultipartBody.Part): ApiEnvelope<UploadData>

    @GET("gifts/catalog")
    suspend fun giftCatalog(): ApiEnvelope<GiftCatalogData>

    /**
     * activeCalls and pendingCalls return an untyped JsonElement, while the endpoints for a single
     * call return a typed CallWrapper.
     */
    @GET("calls/active")
    suspend fun activeCalls(): ApiEnvelope<JsonElement>

    @GET("calls/pending")
    suspend fun pendingCalls(): ApiEnvelope<JsonElement>

    @GET("calls/{id}")
    suspend fun getCall(@Path("id") id: Long): ApiEnvelope<CallWrapper>

    /**
     * startCall creates the call from a body. Accept, reject and end then each post with no body
     * to calls/{id}/..., using the id returned here, and each returns the call again in a
     * CallWrapper.
     */
    @POST("calls")
    suspend fun startCall(@Body body: StartCallReq): ApiEnvelope<CallWrapper>

    @POST("calls/{id}/accept")
    suspend fun acceptCall(@Path("id") id: Long): ApiEnvelope<CallWrapper>

    @POST("calls/{id}/reject")
    suspend fun rejectCall(@Path("id") id: Long): ApiEnvelope<CallWrapper>

    @POST("calls/{id}/end")
    suspend fun endCall(@Path("id") id: Long): ApiEnvelope<CallWrapper>

    /**
     * Group calls live under the group's path instead of calls/{id}. Ending one returns only
     * EmptyBody.
     */
    @POST("groups/{id}/call")
    suspend fun startGroupCall(@Path("id") id: Long, @Body body: GroupCallReq): ApiEnvelope<GroupCallData>

    @POST("groups/{id}/call/end")
    suspend fun endGroupCall(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @POST("moments")
    suspend fun createMoment(@Body body: MomentCreateReq): ApiEnvelope<MomentWrapper>

    /**
     * This is the same cursor paging as inviteRecords, with a default page size of 20 and before
     * as the first parameter.
     */
    @GET("moments")
    suspend fun moments(
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 20,
    ): ApiEnvelope<MomentsData>

    /**
     * There is a single bodyless endpoint for both directions. The request carries no desired
     * state, so the outcome comes back in LikeData rather than being chosen by the caller.
     */
    @POST("moments/{id}/like")
    suspend fun toggleLike(@Path("id") id: Long): ApiEnvelope<LikeData>

    @POST("moments/{id}/comments")
    suspend fun commentMoment(@Path("id") id: Long, @Body body: CommentCreateReq): ApiEnvelope<CommentWrapper>

    @DELETE("moments/{id}/comments/{commentId}")
    suspend fun deleteComment(@Path("id") id: Long, @Path("commentId") commentId: Long): ApiEnvelope<EmptyBody>

    @GET("moments/notifications")
    suspend fun momentNotifications(@Query("before") before: Long? = null): ApiEnvelope<MomentNotificationsData>

    @POST("moments/notifications/read")
    suspend fun readMomentNotifications(
        @Body body: MomentNotificationsReadReq = MomentNotificationsReadReq(),
    ): ApiEnvelope<EmptyBody>

    @DELETE("moments/{id}")
    suspend fun deleteMoment(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @GET("conversations")
    suspend fun conversations(): ApiEnvelope<ConversationListData>

    @GET("conversations/{id}")
    suspend fun conversation(@Path("id") id: Long): ApiEnvelope<ConversationDetailData>

    @DELETE("conversations/{id}")
    suspend fun deleteConversation(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @PATCH("conversations/{id}")
    suspend fun patchConversation(@Path("id") id: Long, @Body body: PatchConversationReq): ApiEnvelope<EmptyBody>

    /**
     * directConversation posts a DirectReq and returns a ConversationWrapper, the same wrapper
     * type that supportConversation returns.
     */
    @POST("conversations/direct")
    suspend fun directConversation(@Body body: DirectReq): ApiEnvelope<ConversationWrapper>

    /**
     * Messages use cursor paging with a default page size of 30. Omitting before drops it from the
     * query.
     */
    @GET("conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: Long,
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<MessagesData>

    /**
     * Messages, gifts, transfers and red packets are all sent by posting under conversations/{id}.
     * Follow-up actions on transfers and red packets use the ids of those items at their own
     * top-level paths.
     */
    @POST("conversations/{id}/messages")
    suspend fun sendMessage(@Path("id") id: Long, @Body body: SendMessageReq): ApiEnvelope<MessageWrapper>

    @POST("conversations/{id}/gifts")
    suspend fun sendGift(@Path("id") id: Long, @Body body: GiftSendReq): ApiEnvelope<GiftSendData>

    @POST("conversations/{id}/read")
    suspend fun markRead(@Path("id") id: Long, @Body body: ReadReq): ApiEnvelope<EmptyBody>

    @POST("conversations/read-all")
    suspend fun markAllRead(): ApiEnvelope<EmptyBody>

    /**
     * The two nullable parameters disappear when null. For example, searchMessages("hi") requests
     * messages/search?q=hi&limit=30, and passing conversationId adds it to the same query.
     */
    @GET("messages/search")
    suspend fun searchMessages(
        @Query("q") q: String,
        @Query("limit") limit: Int = 30,
        @Query("before") before: Long? = null,
        @Query("conversationId") conversationId: Long? = null,
    ): ApiEnvelope<MessageSearchData>

    @GET("transfers/{id}")
    suspend fun transfer(@Path("id") id: Long): ApiEnvelope<TransferWrapper>

    @POST("conversations/{id}/transfers")
    suspend fun sendTransfer(@Path("id") id: Long, @Body body: TransferSendReq): ApiEnvelope<TransferSendData>

    /**
     * The id here is a transfer id, not the conversation id that sendTransfer takes. Accepting and
     * refunding each return their own payload type.
     */
    @POST("transfers/{id}/accept")
    suspend fun acceptTransfer(@Path("id") id: Long): ApiEnvelope<TransferAcceptData>

    @POST("transfers/{id}/refund")
    suspend fun refundTransfer(@Path("id") id: Long): ApiEnvelope<TransferRefundData>

    @POST("conversations/{id}/red-packets")
    suspend fun sendRedPacket(
        @Path("id") id: Long,
        @Body body: RedPacketSendReq,
    ): ApiEnvelope<RedPacketSendData>

    @GET("red-packets/{id}")
    suspend fun redPacket(@Path("id") id: Long): ApiEnvelope<RedPacketDetailData>

    /**
     * Claiming addresses the red packet by its own id. The detail call above uses the same id at
     * the parent path.
     */
    @POST("red-packets/{id}/claim")
    suspend fun claimRedPacket(@Path("id") id: Long): ApiEnvelope<RedPacketClaimData>

    @POST("stickers")
    suspend fun createSticker(@Body body: CreateStickerReq): ApiEnvelope<StickerWrapper>

    @DELETE("stickers/{id}")
    suspend fun deleteSticker(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @GET("stickers")
    suspend fun stickers(): ApiEnvelope<StickerListData>

    @POST("wallet/checkin")
    suspend fun checkin(): ApiEnvelope<CheckinData>

    @GET("wallet")
    suspend fun wallet(): ApiEnvelope<WalletData>

    /**
     * Unlike the other lists, this one pages by numeric offset rather than a before cursor. offset
     * has no default, so callers must always pass it. For example, the third page at the default
     * size of 10 is offset 20.
     */
    @GET("wallet/transactions")
    suspend fun walletTransactions(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int = 10,
    ): ApiEnvelope<WalletTransactionsData>

    /**
     * targetType is optional. shop() requests plain shop, and a non-null value adds targetType to
     * the query.
     */
    @GET("shop")
    suspend fun shop(@Query("targetType") targetType: String? = null): ApiEnvelope<ShopData>

    @POST("shop/pretty-id")
    suspend fun buyPrettyId(@Body body: BuyPrettyIdReq): ApiEnvelope<PurchaseData>

    @POST("shop/vip")
    suspend fun buyVip(@Body body: BuyVipReq): ApiEnvelope<PurchaseData>

    @GET("wallet/recharge/options")
    suspend fun rechargeOptions(): ApiEnvelope<RechargeOptionsDto>

    @POST("wallet/recharge")
    suspend fun createRecharge(@Body body: RechargeReq): ApiEnvelope<RechargeCreateData>

    /**
     * Recharge orders take only a limit, defaulting to 20, with no cursor or offset. A single
     * order is fetched by id below.
     */
    @GET("wallet/recharge/orders")
    suspend fun rechargeOrders(@Query("limit") limit: Int = 20): ApiEnvelope<RechargeOrdersData>

    @GET("wallet/recharge/{id}")
    suspend fun rechargeOrder(@Path("id") id: Long): ApiEnvelope<RechargeOrderDto>

    @POST("wallet/withdraw")
    suspend fun withdraw(@Body body: WithdrawReq): ApiEnvelope<EmptyBody>

    @GET("wallet/withdrawals")
    suspend fun withdrawals(): ApiEnvelope<WithdrawalsData>

    @GET("conversations/{id}/pins")
    suspend fun pinnedMessages(@Path("id") id: Long): ApiEnvelope<PinsData>

    /**
     * Pinning and unpinning use the same messages/{id}/pin path, separated by POST and DELETE.
     */
    @POST("messages/{id}/pin")
    suspend fun pinMessage(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @DELETE("messages/{id}/pin")
    suspend fun unpinMessage(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    /**
     * Favoriting posts to messages/{id}/favorite, but removal goes to favorites/{messageId}. Both
     * are keyed by the message id.
     */
    @POST("messages/{id}/favorite")
    suspend fun favoriteMessage(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @DELETE("favorites/{messageId}")
    suspend fun unfavoriteMessage(@Path("messageId") messageId: Long): ApiEnvelope<EmptyBody>

    @GET("favorites")
    suspend fun favorites(
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<FavoritesData>

    @POST("messages/{id}/report")
    suspend fun reportMessage(@Path("id") id: Long, @Body body: ReportReq): ApiEnvelope<EmptyBody>

    /**
     * recallMessage returns the message in a MessageWrapper, while deleteMessage returns only
     * EmptyBody.
     */
    @POST("messages/{id}/recall")
    suspend fun recallMessage(@Path("id") id: Long): ApiEnvelope<MessageWrapper>

    @DELETE("messages/{id}")
    suspend fun deleteMessage(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @POST("feedback")
    suspend fun submitFeedback(@Body body: FeedbackReq): ApiEnvelope<EmptyBody>

    @GET("feedback")
    suspend fun feedbacks(): ApiEnvelope<FeedbackListData>

    /**
     * Notices use cursor paging like the other lists, but with a larger default page size of 50.
     */
    @GET("notices")
    suspend fun notices(
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int = 50,
    ): ApiEnvelope<NoticesData>

    @POST("notices/{id}/read")
    suspend fun markNoticeRead(@Path("id") id: Long): ApiEnvelope<EmptyBody>

    @POST("notices/read-all")
    suspend fun markAllNoticesRead(): ApiEnvelope<EmptyBody>

    /**
     * This endpoint posts with no body and returns a ConversationWrapper.
     */
    @POST("support/conversation")
    suspend fun supportConversation(): ApiEnvelope<ConversationWrapper>
}
