package com.jalralor.validation;

/**
 * 验证类的基类
 */
public class ValidationUtil {
}
