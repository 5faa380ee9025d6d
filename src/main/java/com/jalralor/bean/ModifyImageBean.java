package com.jalralor.bean;

/**
 * <p>Title: ModifyImageBean</p>
 * <p>Description: 修改图片类</p>
 */
public class ModifyImageBean {

    /**
     * 图片ID
     */
    public Long imageId;

    /**
     * 图片URL
     */
    public String url;

    /**
     * 图片路径
     */
    public String path;

    /**
     * 图片描述
     */
    public String description;

    /**
     * 索引号
     */
    public Integer index;

    /**
     * <p>Description: Constructor of Function: ModifyImageBean</p>
     */
    public ModifyImageBean(Long imageId, String url, String path, String description) {
        super();
        this.imageId = imageId;
        this.url = url;
        this.path = path;
        // index is not set here and stays null until assigned separately.
        this.description = description;
    }
}
