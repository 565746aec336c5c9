package com.welvoto;

/**
 * 功能菜单，用户信息页的列表图标打开它：与HomeActivity为同一菜单
 */
public class FunctionActivity extends HomeActivity {
}
