/*
 * Defines the Room database that holds conversations, messages and read states, and builds it
 * through create. The schema is at version 9. Each Migration object adds columns with ALTER TABLE,
 * so an on-device database at version 2 or later is stepped forward one version at a time until it
 * reaches 9, and its rows are kept. Every added column is NOT NULL with a default, so existing
 * rows get 0 or an empty string without a backfill. Callers reach the tables through chatDao.
 */
package cn.prilavik.chat.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the last registered migration (8 to 9). If it is
 * raised without a matching Migration, existing installs hit the destructive fallback in create.
 */
@Database(
  entities = [
    ConversationEntity::class,
    MessageEntity::class,
    ReadStateEntity::class,
  ],
  version = 9,
  exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
  abstract fun chatDao(): ChatDao

  companion object {
    // 第 3 版：会话新增 4 个群相关字段（等级、到期时间、靓号标记、靓号）。
    private val MIGRATION_2_3 = object : Migration(2, 3) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite requires a default when a NOT NULL column is added, which is why this statement
        // and every later one carries one.
        db.execSQL("ALTER TABLE conversations ADD COLUMN groupVipLevel INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE conversations ADD COLUMN groupVipExpireAt INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE conversations ADD COLUMN groupPretty INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE conversations ADD COLUMN groupPrettyId TEXT NOT NULL DEFAULT ''")
      }
    }

    // 第 4 版：消息新增"被回复消息"的快照字段（id、发送者名、预览）。
    // 存量消息 replyToMessageId 默认为 0，其余默认空串。
    private val MIGRATION_3_4 = object : Migration(3, 4) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD COLUMN replyToMessageId INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE messages ADD COLUMN replyToSenderName TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE messages ADD COLUMN replyToPreview TEXT NOT NULL DEFAULT ''")
      }
    }

    // 第 5 版：会话新增对端橘子号与在线状态，消息新增发送者橘子号与在线状态；
    // 四个字段都给默认空串/false。
    private val MIGRATION_4_5 = object : Migration(4, 5) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE conversations ADD COLUMN peerOrangeId TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE conversations ADD COLUMN peerOnline INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE messages ADD COLUMN senderOrangeId TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE messages ADD COLUMN senderOnline INTEGER NOT NULL DEFAULT 0")
      }
    }

    // 第 6 版：会话新增群号 groupNo。
    private val MIGRATION_5_6 = object : Migration(5, 6) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE conversations ADD COLUMN groupNo TEXT NOT NULL DEFAULT ''")
      }
    }

    // 第 7 版：
    //   - conversations 加 3 个群字段（myRole / groupOwnerId / allMuted）；
    //   - messages 加群内昵称字段 senderGroupNickname。
    // 全部给默认值，存量数据无需补值。
    private val MIGRATION_6_7 = object : Migration(6, 7) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE conversations ADD COLUMN myRole TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE conversations ADD COLUMN groupOwnerId INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE conversations ADD COLUMN allMuted INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE messages ADD COLUMN senderGroupNickname TEXT NOT NULL DEFAULT ''")
      }
    }

    // 第 8 版 —— owner 隔离：会话行加 ownerId 字段，历史数据全部归 0。
    private val MIGRATION_7_8 = object : Migration(7, 8) {
      override fun migrate(db: SupportSQLiteDatabase) {
        // Old rows get ownerId 0, so ChatDao queries that filter by a real account's ownerId no
        // longer return them.
        db.execSQL("ALTER TABLE conversations ADD COLUMN ownerId INTEGER NOT NULL DEFAULT 0")
      }
    }

    // 第 9 版 —— 群消息发送者身份：消息加 senderGroupRole 字段，历史消息默认空串。
    private val MIGRATION_8_9 = object : Migration(8, 9) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD COLUMN senderGroupRole TEXT NOT NULL DEFAULT ''")
      }
    }

    /**
     * Uses the application context so the database does not keep an Activity alive. Migrations
     * chain from 2→3 through 8→9. A database at version 1, or any jump the chain cannot cover,
     * reaches fallbackToDestructiveMigration, which drops and recreates all tables, losing cached
     * chats instead of throwing.
     */
    fun create(context: Context): AppDatabase {
      return Room.databaseBuilder(
        context.applicationContext,
        AppDatabase::class.java,
        "prilavik.db",
      )
        .addMigrations(
          MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
          MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
        )
        // 老版本没有 Migration 路径时才 fallback——保留作兜底，正常升级走上面的 migration。
        .fallbackToDestructiveMigration()
        .build()
    }
  }
}
