/*
 * Keeps the permission codes granted to the current store employee in a static in-memory set and
 * mirrors them as a JSON array in the app settings under "jsonFunctions". load replaces both
 * copies. When the set is still null, for example after the process restarts, has, hasAll and
 * hasAny first rebuild it from the stored JSON through load, then check it. If load has never run
 * and nothing is stored, every check returns false. The string constants are the codes callers
 * pass in, and they are matched exactly against the loaded entries.
 */
package com.jalralor.cache;

import com.alibaba.fastjson.JSON;
import com.jalralor.Cherry;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 缓存经过授权的门店员工的所有功能
 *
 */
public class FunctionCache {

    /**
     * Each value equals its constant's name, and matching uses exact string equality, so a stored
     * code that differs in case or spelling never matches.
     */
    public static final String COMMON = "COMMON";
    public static final String OTHER = "OTHER";
    /**
     * 员工申请加入
     */
    public static final String STORE_APPLY_FOR_JOB = "STORE_APPLY_FOR_JOB";
    public static final String END_BUSINESS = "END_BUSINESS";
    public static final String MEMBER_INTERACTION = "MEMBER_INTERACTION";
    public static final String MEMBER_MANAGE = "MEMBER_MANAGE";
    public static final String MEMBER_INTEGRAL_MANAGE = "MEMBER_INTEGRAL_MANAGE";
    public static final String MEMBER_CARD_MANAGE = "MEMBER_CARD_MANAGE";
    public static final String MEMBER_CARD_TYPE_MANAGE = "MEMBER_CARD_TYPE_MANAGE";
    public static final String MEMBER_AND_MEMBER_CARD_MANAGE = "MEMBER_AND_MEMBER_CARD_MANAGE";
    public static final String STORE_ORDER_MANAGE = "STORE_ORDER_MANAGE";
    public static final String STORE_RESERVATION_MANAGE = "STORE_RESERVATION_MANAGE";
    public static final String STORE_REPORTFORM_MANAGE = "STORE_REPORTFORM_MANAGE";
    public static final String IMAGE_MANAGE = "IMAGE_MANAGE";
    public static final String MEMBER_CONSULTATION = "MEMBER_CONSULTATION";
    public static final String STORE_MANAGE = "STORE_MANAGE";
    public static final String STORE_BUSINESSHOURS_MANAGE = "STORE_BUSINESSHOURS_MANAGE";
    public static final String STORE_DEPT_MANAGE = "STORE_DEPT_MANAGE";
    public static final String STORE_EMPLOYEE_MANAGE = "STORE_EMPLOYEE_MANAGE";
    public static final String STORE_INFO_MANAGE = "STORE_INFO_MANAGE";
    public static final String STORE_COMMODITY_MANAGE = "STORE_COMMODITY_MANAGE";
    public static final String STORE_SERVICE_MANAGE = "STORE_SERVICE_MANAGE";
    public static final String STORE_PACKAGE_MANAGE = "STORE_PACKAGE_MANAGE";
    public static final String STORE_INDEX = "STORE_INDEX";
    public static final String VIEW_EMPLOYEE_EVALUATE = "VIEW_EMPLOYEE_EVALUATE";
    public static final String VIEW_STORE_NOTICE = "VIEW_STORE_NOTICE";
    public static final String STORE_EMPLOYEE_WORK_REPORTFORM = "STORE_EMPLOYEE_WORK_REPORTFORM";
    public static final String EMPLOYEE_QUIT = "EMPLOYEE_QUIT";
    public static final String SEND_STORE_NOTICE = "SEND_STORE_NOTICE";
    public static final String STORE_ACTIVITY_MANAGE = "STORE_ACTIVITY_MANAGE";
    public static final String CANCEL_STORE_ACTIVITY = "CANCEL_STORE_ACTIVITY";
    public static final String PUBLISH_STORE_ACTIVITY = "PUBLISH_STORE_ACTIVITY";
    public static final String STORE_EXPENSE_MANAGE = "STORE_EXPENSE_MANAGE";
    public static final String RESET_EMPLOYEE_PASSWORD = "RESET_EMPLOYEE_PASSWORD";
    public static final String VIEW_MEMBER_CONSUMERECORD = "VIEW_MEMBER_CONSUMERECORD";
    public static final String SEND_TIP_TO_MEMBER = "SEND_TIP_TO_MEMBER";
    public static final String ADD_RESERVATION = "ADD_RESERVATION";
    public static final String MODIFY_RESERVATION = "MODIFY_RESERVATION";
    public static final String ASSIGN_MEMBER_TO_EMPLOYEE = "ASSIGN_MEMBER_TO_EMPLOYEE";
    // 添加会员档案
    public static final String ADD_MEMBER_PERSONFILE = "ADD_MEMBER_PERSONFILE";
    // 会员档案管理
    public static final String MEMBER_PERSONFILE_MANAGE = "MEMBER_PERSONFILE_MANAGE";
    // 充值会员卡
    public static final String RECHARGE_MEMBER_CARD = "RECHARGE_MEMBER_CARD";
    // 会员卡预存
    public static final String MEMBER_CARD_PRESTORE = "MEMBER_CARD_PRESTORE";
    public static final String BACK_MEMBER_CARD = "BACK_MEMBER_CARD";
    // 会员卡充值历史
    public static final String MEMBER_CARD_RECHARGE_HISTORY = "MEMBER_CARD_RECHARGE_HISTORY";
    // 会员卡消费记录
    public static final String MEMBER_CARD_CONSUME_RECORD = "MEMBER_CARD_CONSUME_RECORD";
    // 添加会员积分
    public static final String ADD_MEMBER_INTEGRAL = "ADD_MEMBER_INTEGRAL";
    // 优惠活动
    public static final String PROMO_MANAGE = "PROMO_MANAGE";
    // 创建优惠活动
    public static final String ADD_PROMO = "ADD_PROMO";
    // 修改优惠活动
    public static final String MODIFY_PROMO = "MODIFY_PROMO";
    // 删除优惠活动
    public static final String REMOVE_PROMO = "REMOVE_PROMO";
    // 添加会员卡
    public static final String ADD_MEMBER_CARD = "ADD_MEMBER_CARD";
    // 创建会员卡类型
    public static final String ADD_MEMBER_CARD_TYPE = "ADD_MEMBER_CARD_TYPE";
    // 修改会员卡类型
    public static final String MODIFY_MEMBER_CARD_TYPE = "MODIFY_MEMBER_CARD_TYPE";
    // 删除会员卡类型
    public static final String REMOVE_MEMBER_CARD_TYPE = "REMOVE_MEMBER_CARD_TYPE";
    // 结账
    public static final String CHECKOUT = "CHECKOUT";
    // 修改门店项目
    public static final String MODIFY_STORE_SERVICE = "MODIFY_STORE_SERVICE";
    // 删除门店项目
    public static final String REMOVE_STORE_SERVICE = "REMOVE_STORE_SERVICE";
    // 修改门店商品
    public static final String MODIFY_STORE_COMMODITY = "MODIFY_STORE_COMMODITY";
    // 删除门店商品
    public static final String REMOVE_STORE_COMMODITY = "REMOVE_STORE_COMMODITY";
    // 删除门店活动
    public static final String REMOVE_STORE_ACTIVITY = "REMOVE_STORE_ACTIVITY";
    // 创建门店项目
    public static final String ADD_STORE_SERVICE = "ADD_STORE_SERVICE";
    // 创建门店商品
    public static final String ADD_STORE_COMMODITY = "ADD_STORE_COMMODITY";
    // 创建门店活动
    public static final String ADD_STORE_ACTIVITY = "ADD_STORE_ACTIVITY";
    // 更改门店商品状态
    public static final String CHANGE_STORE_COMMODITY_STATE = "CHANGE_STORE_COMMODITY_STATE";
    // 更改门店项目状态
    public static final String CHANGE_STORE_SERVICE_STATE = "CHANGE_STORE_SERVICE_STATE";
    // 创建门店套餐
    public static final String ADD_STORE_PACKAGE = "ADD_STORE_PACKAGE";
    // 修改门店套餐
    public static final String MODIFY_STORE_PACKAGE = "MODIFY_STORE_PACKAGE";
    // 删除门店套餐
    public static final String REMOVE_STORE_PACKAGE = "REMOVE_STORE_PACKAGE";
    // 更改门店套餐状态
    public static final String CHANGE_STORE_PACKAGE_STATE = "CHANGE_STORE_PACKAGE_STATE";
    // 修改门店营业时间
    public static final String MODIFY_STORE_BUSINESSHOURS = "MODIFY_STORE_BUSINESSHOURS";
    // 修改门店信息
    public static final String MODIFY_STORE_INFO = "MODIFY_STORE_INFO";
    // 新增开支
    public static final String ADD_STORE_EXPENSE = "ADD_STORE_EXPENSE";
    // 修改开支
    public static final String MODIFY_STORE_EXPENSE = "MODIFY_STORE_EXPENSE";
    // 删除开支
    public static final String REMOVE_STORE_EXPENSE = "REMOVE_STORE_EXPENSE";
    // 创建员工信息
    public static final String ADD_STORE_EMPLOYEE = "ADD_STORE_EMPLOYEE";
    // 修改员工信息
    public static final String MODIFY_STORE_EMPLOYEE = "MODIFY_STORE_EMPLOYEE";
    // 删除员工信息
    public static final String REMOVE_STORE_EMPLOYEE = "REMOVE_STORE_EMPLOYEE";
    // 创建员工分工
    public static final String ADD_STORE_DEPT = "ADD_STORE_DEPT";
    // 修改员工分工
    public static final String MODIFY_STORE_DEPT = "MODIFY_STORE_DEPT";
    // 删除员工分工
    public static final String REMOVE_STORE_DEPT = "REMOVE_STORE_DEPT";
    // 权限缓存
    private static Set<String> functions = null;

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private FunctionCache() {
    }

    // 缓存功能列表
    public static void load(Collection<String> resourceList) {
        // Copying into a HashSet collapses duplicate codes and makes contains a hash lookup. A
        // null resourceList makes the HashSet constructor throw NullPointerException before
        // anything is stored.
        functions = new HashSet<>(resourceList);
        // The list is written as given, duplicates included, so a later lazy restore in has,
        // hasAll or hasAny yields the same set.
        Cherry.setSetting("jsonFunctions", JSON.toJSONString(resourceList));
    }

    // 是否有该功能权限
    public static boolean has(String functionName) {
        // Null means nothing has been loaded in this process. An empty set from a stored "[]" is
        // not null, so it is not reread, and has returns false on it.
        if (functions == null) {
            String json = Cherry.getSetting().getString("jsonFunctions", null);
            if (json == null) {
                // With nothing stored, the answer is false whatever functionName is.
                return false;
            }
            // JSON.parseArray reads the stored array back as strings, the same format load wrote
            // with JSON.toJSONString.
            List<String> list = JSON.parseArray(json, String.class);
            // Restoring through load also writes the parsed list back to the setting. It leaves
            // functions non-null, so later calls skip this block.
            load(list);
        }
        // A null functionName returns true only if a null entry was loaded, since HashSet allows
        // null lookups.
        return functions.contains(functionName);
    }

    // 是否拥有所有的功能
    public static boolean hasAll(String... functionNames) {
        // This is the same lazy restore as in has, repeated in all three checks, so a change to
        // the storage key must be made in each of them.
        if (functions == null) {
            String json = Cherry.getSetting().getString("jsonFunctions", null);
            if (json == null) {
                return false;
            }
            List<String> list = JSON.parseArray(json, String.class);
            load(list);
        }
        // Stops at the first missing code. For example, with {CHECKOUT, ADD_PROMO} loaded,
        // hasAll(CHECKOUT, REMOVE_PROMO) returns false at the second name.
        for (String functionName : functionNames) {
            if (!functions.contains(functionName)) {
                return false;
            }
        }
        // Also reached when no names are passed, so hasAll() is true once any list is loaded, but
        // false when nothing is stored.
        return true;
    }

    // 是否拥有任何功能
    public static boolean hasAny(String... functionNames) {
        // The same lazy restore again; with nothing stored, hasAny returns false for any names.
        if (functions == null) {
            String json = Cherry.getSetting().getString("jsonFunctions", null);
            if (json == null) {
                return false;
            }
            List<String> list = JSON.parseArray(json, String.class);
            load(list);
        }
        // Returns at the first granted code. For example, with {CHECKOUT} loaded,
        // hasAny(ADD_PROMO, CHECKOUT) is true on the second name.
        for (String functionName : functionNames) {
            if (functions.contains(functionName)) {
                return true;
            }
        }
        // This is also the result for an empty argument list, the opposite of hasAll.
        return false;
    }

}
