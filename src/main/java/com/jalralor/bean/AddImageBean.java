package com.jalralor.bean;

/**
 * <p>Title: AddImageBean</p>
 * <p>Description: 新增图片类</p>
 */
public class AddImageBean {

    /**
     * 图片路径
     */
    public String path;

    /**
     * 图片描述
     */
    public String description;

    /**
     * <p>Description: Constructor of Function: AddImageBean</p>
     */
    public AddImageBean(String path, String description) {
        super();
        // Stored as given without checks, so either value may be null.
        this.path = path;
        this.description = description;
    }

}
