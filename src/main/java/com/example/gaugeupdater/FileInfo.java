/*
 * Mutable holder for one row of the package list: a type label, a path, a drawable id and two
 * Boolean flags. It is filled either through the five-argument constructor or through the
 * no-argument constructor plus setters. All fields are boxed, so any field never set reads back as
 * null; MainActivity's setter path never sets vd_flag.
 */
package com.example.gaugeupdater;

public class FileInfo {

    private String file_type;
    private String file_path;
    private Integer image_id;
    /**
     * Holds the row's checkbox state, which MainActivity writes on each item click.
     */
    private Boolean ck_flag;
    private Boolean vd_flag;

    public FileInfo(){}

    public FileInfo(String file_type, String file_path, Integer image_id, Boolean ck_flag,Boolean vd_flag){
        this.file_type = file_type;
        this.file_path = file_path;
        this.image_id = image_id;
        this.ck_flag = ck_flag;
        this.vd_flag = vd_flag;
    }

    public String getFile_type(){
        return file_type;
    }
    public String getFile_path(){
        return file_path;
    }
    public Integer getImage_id(){
        return image_id;
    }
    public Boolean getCk_flag(){
        return ck_flag;
    }
    public Boolean getVd_flag(){
        return vd_flag;
    }

    public void setFile_type(String file_type){
        this.file_type = file_type;
    }
    public void setFile_path(String file_path){
        this.file_path = file_path;
    }
    public void setImage_id(Integer image_id){
        this.image_id = image_id;
    }
    public void setCk_flag(Boolean ck_flag){
        this.ck_flag = ck_flag;
    }
    public void setVd_flag(Boolean vd_flag){
        this.vd_flag = vd_flag;
    }
}
