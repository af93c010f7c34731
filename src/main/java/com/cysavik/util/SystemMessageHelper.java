/*
 * Handles chat system messages in two ways: processSystemMessage applies their effect to locally
 * stored chats through ChatRepository and posts global chat change events, while
 * appendSystemMessageText renders them as localized text into a caller's StringBuilder. Both
 * branch on the message text, which holds a code such as system_user_leaved rather than display
 * text.
 */
package com.cysavik.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.exception.SysMsgUserToNull;
import com.cysavik.model.chat.CurrentUser;

import java.util.Set;

public final class SystemMessageHelper {

    /**
     * Synchronized on the class, so messages are applied one at a time; null arguments, and
     * messages whose type is not system (ignoring case), change nothing.
     */
    public static synchronized void processSystemMessage(final Message message, final Chat chat) {
        if (chat == null || message == null) return;
        if ("system".equalsIgnoreCase(message.getType())) {
            // The chat id is read from the message, not from the chat argument, and copied into a
            // final local so the background fetches below can use it.
            final long chatId = message.getChat();
            switch (message.getText()) {
                // Chat creation and the joins code need no local change.
                case "system_chat_created":
                    break;
                case "system_user_leaved":
                    // The leaving user is the message owner, looked up from the database, not the
                    // recipient.
                    ChatRepository.getInstance().removeUserFromChat(chat, message.obtainOwnerFromDb());
                    break;
                case "system_admin_updated":
                    if (message.getTo() != null) {
                        final ChatRepository chatRepository = ChatRepository.getInstance();
                        // updateAdmin reports which kinds of change it made; the chat is saved and
                        // a global event posted only when that set is non-empty, so a repeated
                        // admin update posts nothing.
                        final Set<ChatChangeEventType> typeList = ChatRepository.updateAdmin(chat, null, message.getTo().getId());
                        if (typeList != null && !typeList.isEmpty()) {
                            chat.update();
                            final Event.ChatChangeEvent chatChangeEvent = new Event.ChatChangeEvent(chat, typeList);
                            chatChangeEvent.global = true;
                            chatRepository.postChatEvent(chatChangeEvent);
                        }
                    }
                    break;
                case "system_users_invited":
                    // setupTo runs before the recipient check; if getNotSafeTo is still null, a
                    // SysMsgUserToNull non-fatal carrying the id and type is reported and no user
                    // is added.
                    message.setupTo();
                    if (message.getNotSafeTo() != null) {
                        final ChatRepository chatRepository = ChatRepository.getInstance();
                        // Later steps use the chat returned by processChat, not the argument; its
                        // user list is searched by id for the invited user.
                        final Chat processedChat = chatRepository.processChat(chat);
                        boolean isExist = false;
                        for (User user : processedChat.getNotNullUserListThrowNonFatalCrash()) {
                            if (user.getId().equals(message.getTo().getId())) {
                                isExist = true;
                                processedChat.saveNewUsersToChatThrowNonFatalCrash();
                                break;
                            }
                        }
                        // A user is added and the chat saved only when the user is not already in
                        // the list; both paths save new users and post an ADD_OR_REMOVE_USERS
                        // event.
                        if (!isExist) {
                            processedChat.addUser(message.getTo());
                            processedChat.save();
                            processedChat.saveNewUsersToChatThrowNonFatalCrash();
                        }
                        final Event.ChatChangeEvent chatChangeEvent = new Event.ChatChangeEvent(processedChat, ChatChangeEventType.ADD_OR_REMOVE_USERS);
                        chatChangeEvent.global = true;
                        chatRepository.postChatEvent(chatChangeEvent);
                    } else {
                        CysavikApp.reportNonFatal(new SysMsgUserToNull(message.getId() + " " + message.getType()));
                    }
                    break;
                case "system_chat_avatar_updated":
                    // Avatar and name changes are not applied from the message itself; the chat is
                    // fetched again by id on the common pool, and an ApiException is reported as
                    // non-fatal.
                    CysavikApp.getInstance().executeOnCommonPool(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ChatRepository.getInstance().getChatById(chatId);
                            } catch (ApiException e) {
                                CysavikApp.reportNonFatal(e);
                            }
                        }
                    });
                    break;
                case "system_chat_name_updated":
                    CysavikApp.getInstance().executeOnCommonPool(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ChatRepository.getInstance().getChatById(chatId);
                            } catch (ApiException e) {
                                CysavikApp.reportNonFatal(e);
                            }
                        }
                    });
                    break;
                case "system_user_excluded":
                    // An excluded user is removed only when the message names a recipient;
                    // otherwise nothing happens.
                    if (message.getTo() != null) {
                        ChatRepository.getInstance().removeUserFromChat(chat, message.getTo());
                    }
                    break;
                case "joins_cysavik":
                    break;
            }
        }
    }

    /**
     * Appends the text for one system message. A null owner gives the plain placeholder, an empty
     * or null text appends nothing, and an unmatched code gives the placeholder. Whether the owner
     * or the recipient is the current user picks between the you form and the named form of each
     * string.
     */
    public static void appendSystemMessageText(@NonNull final StringBuilder builder,
                                               @NonNull final Message message,
                                               @NonNull final Resources resources,
                                               @Nullable final User owner) {
        if (owner == null) {
            builder.append("system message");
            return;
        }
        final String nameChat = owner.getName();
        final boolean isOwnerYou = owner.getId() == CurrentUser.getCurrentUserId();
        final String text = message.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        switch (text) {
            case "system_users_invited":
                // In right-to-left locales the invite text is prefixed with U+202B, right-to-left
                // embedding, so the names inside lay out in that direction.
                if (AppUtils.isRtlLocale()) {
                    builder.append("\u202B");
                }
                // There are three invite cases. An owner who is you gives the you-invited string
                // with the recipient's name, and a recipient who is you gives the added-you string
                // with the owner's name. Otherwise both names are used, and a missing recipient
                // gives the placeholder.
                if (isOwnerYou) {
                    if (message.getTo() != null) {
                        builder.append(resources.getString(R.string.system_mess_invited_you, message.getTo().getName()));
                    } else {
                        builder.append("system message");
                    }
                } else {
                    if (message.getTo() != null && owner != null) {
                        if ((message.getTo().getId() == CurrentUser.getCurrentUserId())) {
                            builder.append(resources.getString(R.string.someone_added_you, owner.getName()));
                        } else {
                            builder.append(resources.getString(R.string.system_mess_invited, owner.getName(), message.getTo().getName()));
                        }
                    } else {
                        builder.append("system message");
                    }
                }
                break;
            case "system_user_leaved":
                // Leave, create, rename and avatar codes each use an argument-free you string when
                // the owner is the current user, and otherwise pass the owner's name.
                if (isOwnerYou) {
                    builder.append(resources.getString(R.string.system_mess_leaved_you));
                } else {
                    builder.append(resources.getString(R.string.system_mess_leaved, nameChat));
                }
                break;
            case "system_chat_created":
                if (isOwnerYou) {
                    builder.append(resources.getString(R.string.system_mess_created_you));
                } else {
                    builder.append(resources.getString(R.string.system_mess_created, nameChat));
                }
                break;
            case "system_chat_name_updated":
                if (isOwnerYou) {
                    builder.append(resources.getString(R.string.system_mess_name_chat_updated_you));
                } else {
                    builder.append(resources.getString(R.string.system_mess_name_chat_updated, nameChat));
                }
                break;
            case "system_chat_avatar_updated":
                if (isOwnerYou) {
                    builder.append(resources.getString(R.string.system_mess_avatar_updated_you));
                } else {
                    builder.append(resources.getString(R.string.system_mess_avatar_updated, nameChat));
                }
                break;
            case "system_missed_call":
                // Missed call and joins use fixed strings with no names.
                builder.append(resources.getString(R.string.sys_msg_missed_call));
                break;
            case "joins_cysavik":
                builder.append(resources.getString(R.string.smn_jioned));
                break;
            case "system_user_excluded":
                // For exclusions the actor is the localized you word or the owner's name. A
                // recipient who is you gets excluded-you with the actor, an owner who is you names
                // only the recipient, and otherwise both are named; no recipient appends nothing.
                final String callerName = isOwnerYou ? resources.getString(R.string.system_mess_you) : owner.getName();
                if (message.getTo() != null) {
                    if ((message.getTo().getId() == CurrentUser.getCurrentUserId())) {
                        builder.append(resources.getString(R.string.sys_msg_excluded_you, callerName));
                    } else {
                        if (isOwnerYou) {
                            builder.append(resources.getString(R.string.sys_msg_you_excluded, message.getTo().getName()));
                        } else {
                            builder.append(resources.getString(R.string.sys_msg_excluded, callerName, message.getTo().getName()));
                        }
                    }
                }
                break;
            case "system_chat_accepted":
                // Accepted chats show the generic unknown-message string.
                builder.append(resources.getString(R.string.unknown_message));
                break;
            case "system_admin_updated":
                // Admin changes name only the new admin, taken from the recipient; without a
                // recipient nothing is appended.
                if (message.getTo() != null) {
                    if (message.getTo().getId() == CurrentUser.getCurrentUserId()) {
                        builder.append(resources.getString(R.string.sys_msg_new_admin_you));
                    } else {
                        builder.append(resources.getString(R.string.sys_msg_new_admin, message.getTo().getName()));
                    }
                }
                break;
            default:
                builder.append("system message");
                break;
        }
    }
}
