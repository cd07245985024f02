/*
 * Holds the owner entry and method info that CodeChecker.findMethod returns; callers read both
 * fields directly.
 */
package com.sun.javacard.offcardverifier;

final class ResolvedRef {
    MemberEntry ownerRef;	/* Individual components are accessible. */
    MethodInfo memberInfo;

    ResolvedRef(MemberEntry ownerRef, MethodInfo memberInfo) {
        this.ownerRef = ownerRef;
        this.memberInfo = memberInfo;
    }
}
