/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security;

public class InquiraAuthenticationException extends Exception {
}
