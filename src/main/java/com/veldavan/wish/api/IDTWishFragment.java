/*
 * Declares the wish-confirmation interface layered on IDTWish and the data it takes in. A
 * WishContent holds a list of Wish entries, and each Wish has a title, a WishMode and a list of
 * question Items. The whole structure is handed over through onWishContentUpdate. The remaining
 * methods address wishes and items by index, reset or enable the verification state, or register
 * an IWishCallBack whose two boolean methods cover the start and end of wish recording.
 */
package com.veldavan.wish.api;

import com.veldavan.face.api.IDTWish;

import java.util.List;

/**
 * DTWish 意愿确认服务接口，继承自核心 {@link IDTWish}。
 *
 * <p>在 {@link IDTWish} 基础上扩展了由多个意愿项、多个问题组成的问答内容。</p>
 */
public interface IDTWishFragment extends IDTWish {

    /**
     * 问答题目项，表示意愿内容中的一道问题。
     */
    class Item {
        /** 问题文本 */
        public String question;
        /** 答案标题 */
        public String answerTitle;
        /** 时长 */
        public int time;
        /** 答题类型 */
        public String answerType;

        /**
         * The no-argument constructor leaves every field at its default: null strings and a time
         * of 0.
         */
        public Item() {}

        /**
         * This constructor does not set answerType, so it stays null until setAnswerType is
         * called.
         */
        public Item(String question, String answerTitle, int time) {
            this.question = question;
            this.answerTitle = answerTitle;
            this.time = time;
        }

        public String getQuestion() { return question; }
        public String getAnswerTitle() { return answerTitle; }
        public int getTime() { return time; }
        public String getAnswerType() { return answerType; }

        /**
         * Each setter returns this, so an Item can be built in one chained expression.
         */
        public Item setQuestion(String question) { this.question = question; return this; }
        public Item setAnswerTitle(String answerTitle) { this.answerTitle = answerTitle; return this; }
        public Item setTime(int time) { this.time = time; return this; }
        /**
         * 设置答题类型。
         * @param answerType 答题类型
         */
        public Item setAnswerType(String answerType) { this.answerType = answerType; return this; }
    }

    /**
     * 意愿项，包含意愿标题、验证模式（{@link WishMode}）以及问题列表（{@link Item}）。
     */
    class Wish {
        /** 意愿标题 */
        public String wishTitle;
        /** 意愿验证模式 */
        public WishMode wishMode;
        /** 问答 item 内容 */
        public List<Item> content;

        public String getWishTitle() { return wishTitle; }
        public WishMode getWishMode() { return wishMode; }
        /**
         * getContent returns the stored list itself, and setContent keeps the caller's list
         * reference, so later changes to that list show through.
         */
        public List<Item> getContent() { return content; }

        public Wish setWishTitle(String wishTitle) { this.wishTitle = wishTitle; return this; }
        public Wish setWishMode(WishMode wishMode) { this.wishMode = wishMode; return this; }
        public Wish setContent(List<Item> content) { this.content = content; return this; }
    }

    /**
     * 意愿内容，包含多个意愿项。
     */
    class WishContent {
        /**
         * wishes stays null until setWishes is called or the field is assigned directly.
         */
        public List<Wish> wishes;

        public WishContent() {}

        public List<Wish> getWishes() { return wishes; }

        public WishContent setWishes(List<Wish> wishes) { this.wishes = wishes; return this; }
    }

    /**
     * 意愿验证模式。
     */
    enum WishMode {

        /** 跟读模式 */
        FOLLOW_READ_MODE {
            @Override
            public String getType() {
                // Each constant overrides the abstract getType with its own string, and that
                // string differs from the constant's name().
                return "readMode";
            }
        },

        /** 问答模式 */
        QA_MODE {
            @Override
            public String getType() {
                return "qaMode";
            }
        },

        /** 验证码模式 */
        CODE_MODE {
            @Override
            public String getType() {
                return "codeMode";
            }
        },

        /** 注册模式 */
        REGISTER_MODE {
            @Override
            public String getType() {
                return "registerMode";
            }
        };

        /** 获取模式对应的字符串标识 */
        public abstract String getType();
    }

    /**
     * 问答触发回调，通过 {@link #setWishTriggerCallBack(IWishCallBack)} 注册。
     */
    interface IWishCallBack {

        /**
         * 开始录制意愿时的回调。
         */
        boolean startRecordWish();

        /**
         * 结束录制意愿时的回调。
         */
        boolean endRecordWish();
    }

    /**
     * 更新意愿内容。
     *
     * @param wishContent 意愿内容对象，包含一个或多个（{@link Wish}）意愿项
     */
    void onWishContentUpdate(WishContent wishContent);

    /**
     * 触发指定意愿项的验证。
     *
     * @param index 意愿项索引
     */
    void onWishVerify(int index);

    /**
     * 触发指定问题项（{@link Item}）的验证。
     *
     * @param index 问题项索引
     */
    void onWishItemVerify(int index);

    /**
     * 重置问答状态。
     */
    void onWishItemReset();

    /**
     * 标记指定索引的项验证完毕。
     * @param index 已验证完毕的项索引
     */
    void onWishItemCompleted(int index);

    /**
     * 启用意愿验证状态。
     */
    void onWishStatusEnable();

    /**
     * 禁用意愿验证状态。
     */
    void onWishStatusDisable();

    /**
     * 注册问答触发回调，与 {@link IWishCallBack} 配套使用。
     *
     * @param callBack 业务方回调实现
     */
    void setWishTriggerCallBack(IWishCallBack callBack);
}
