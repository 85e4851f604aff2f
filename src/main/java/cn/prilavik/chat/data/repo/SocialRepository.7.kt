package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.AddMembersReq
import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.MuteMemberReq
import cn.prilavik.chat.data.api.SetAdminReq
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.GroupMember

class SocialRepository(private val api: ApiClient) {

    // ── Group Members ──

    suspend fun addGroupMembers(groupId: Long, userIds: List<Long>): List<GroupMember> {
        val data = api.call { api.service.addGroupMembers(groupId, AddMembersReq(userIds)) }
        // A missing member list becomes empty, and entries that toModel maps to null are dropped,
        // so the result can be shorter than userIds.
        return data.members.orEmpty().mapNotNull { it.toModel() }
    }

    suspend fun removeGroupMember(groupId: Long, userId: Long) {
        api.callUnit { api.service.removeGroupMember(groupId, userId) }
    }

    suspend fun leaveGroup(groupId: Long) {
        api.callUnit { api.service.leaveGroup(groupId) }
    }

    suspend fun disbandGroup(groupId: Long) {
        api.callUnit { api.service.disbandGroup(groupId) }
    }

    suspend fun muteGroupMember(groupId: Long, userId: Long, durationMinutes: Int): GroupMember? {
        // The duration is sent in minutes; null is returned when the response carries no member.
        val data = api.call { api.service.muteGroupMember(groupId, userId, MuteMemberReq(durationMinutes)) }
        return data.member?.toModel()
    }

    suspend fun setGroupMemberAdmin(groupId: Long, userId: Long, isAdmin: Boolean): GroupMember? {
        // Null when the response has no member.
        val data = api.call { api.service.setGroupMemberAdmin(groupId, userId, SetAdminReq(isAdmin)) }
        return data.member?.toModel()
    }

}
