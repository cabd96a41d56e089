/*
 * Holds permissions for one menu entry: delete, read and write flags tied to a role, a title and a
 * path, plus a list of sub-menu permissions. The flags are Boolean wrappers, so each one can be
 * null as well as true or false.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MenuPermission {
    /**
     * The key is an Integer, so it stays null until the database assigns it through an identity
     * column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "menuPermissionKeyId")
    private Integer   menuPermissionKeyId;
    @Column(name = "canDelete")
    private Boolean canDelete;
    @Column(name = "canRead")
    private Boolean canRead;
    @Column(name = "canWrite")
    private Boolean canWrite;
    @Column(name = "role")
    private String   role;
    @Column(name = "title")
    private String   title;
    @Column(name = "path")
    private String   path;

    /**
     * Sub-menu values are stored in the menu_permission_subMenu table and joined on
     * menuPermissionKeyId. They load eagerly together with the owning permission instead of on
     * first access.
     */
    @ElementCollection(targetClass = SubMenuPermission.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "menu_permission_subMenu", joinColumns = @JoinColumn(name = "menuPermissionKeyId"))
    private List<SubMenuPermission> subMenuPermissions;

}
