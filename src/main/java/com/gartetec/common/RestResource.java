/*
 * Names REST resources, each constant carrying a fixed path such as "/rbac/roles" for roles.
 */
package com.gartetec.common;

public enum RestResource {
    users("/users"), bus("/metaapi/bus"), projects("/metaapi/projects"), divisions("/metaapi/divisions"),
    persons("/persons"),
    project_locks("/metaapi/project-locks"), 
    serverInfo("/metaapi/serverInfo"), 
    objects("/api/objects"),
    groups("/rbac/groups"),
    roles("/rbac/roles"),
    perms("/rbac/perms"),
    roleTemplates("/rbac/role-templates"),
    permAssigns("/rbac/perm-assigns"),
    roleAssigns("/rbac/role-assigns"),
    groupAssigns("/rbac/group-assigns"),
    projectLabels("/metaapi/project-labels");

    /**
     * Every path begins with a slash and has no trailing one.
     */
    public final String path;

    private RestResource(String path) {
        this.path = path;
    }
}
