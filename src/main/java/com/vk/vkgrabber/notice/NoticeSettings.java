package com.vk.vkgrabber.notice;

import com.vk.vkgrabber.Notice;

/**
 * Keys of a group's pinned-post comment notice settings, kept in the group's notice preferences
 * (Notice.prefKeyPrefix + account id + "_" + group id).
 */
public final class NoticeSettings {
	// Оповещения о комментариях под закреплённой записью включены. ServiceGetPinnedPostComments
	// при запуске читает этот флаг под именем Notice.NOTICE_PREFS, поэтому ключ один.
	public static String NOTICE_ENABLED = Notice.NOTICE_PREFS;
	// Удалять комментарии других авторов автоматически.
	public static String AUTO_DELETE = "noticePinnedPostAutoDelete";
}
