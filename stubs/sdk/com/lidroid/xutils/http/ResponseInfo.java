// Stand-in for xUtils 2's ResponseInfo (com.lidroid.xutils.http): the result of a finished request
// (its caller reads nothing of it).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
}
