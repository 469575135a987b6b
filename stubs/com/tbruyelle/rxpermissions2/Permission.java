/**
 * Stand-in for RxPermissions 0.10.x for RxJava 2 (not served): Permission, the outcome of one
 * runtime-permission request: its name and whether it was granted.
 */
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted + '}';
    }
}
