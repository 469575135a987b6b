package net;

/** Cookie holder of the batch page's web client (BatchDyFragment); the code only creates it. */
public class CookieJar {
}
