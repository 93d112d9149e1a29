package com.dalrelor.juhe;

/**
 * 资源 ID 类。
 */

public final class R {
    private R() {}

    public static final class drawable {
        /** 香蕉图标。 */
        public static int ic_banana = 0x7f050052;

        /** 启动页海报图片。 */
        public static int banana_startup_poster = 0x7f050000;

        private drawable() {}
    }

    public static final class string {
        /** 应用名称。 */
        public static int app_name = 0x7f0d0000;

        /** 加载失败标题。 */
        public static int load_failed_title = 0x7f0d003c;

        /** 加载失败详细描述。 */
        public static int load_failed_detail = 0x7f0d003b;

        /** HTTP 错误详细描述。 */
        public static int http_failed_detail = 0x7f0d003a;

        /** SSL 证书错误详细描述。 */
        public static int ssl_failed_detail = 0x7f0d0041;

        /** 页面渲染失败详情。 */
        public static int renderer_failed_detail = 0x7f0d003f;

        /** 导航被屏蔽的详情。 */
        public static int navigation_blocked_detail = 0x7f0d003d;

        /** 下载被屏蔽的描述。 */
        public static int download_blocked = 0x7f0d0002;

        /** 退出确认对话框标题。 */
        public static int exit_title = 0x7f0d0005;

        /** 退出确认对话框消息内容。 */
        public static int exit_message = 0x7f0d0004;

        /** 退出按钮文本。 */
        public static int exit = 0x7f0d0003;

        /** 取消按钮文本。 */
        public static int cancel = 0x7f0d0001;

        /** 重试按钮文本。 */
        public static int retry = 0x7f0d0040;

        /** 没有可用浏览器时的提示。 */
        public static int no_browser = 0x7f0d003e;

        private string() {}
    }

    public static final class color {
        /** 香蕉黄色。 */
        public static int banana_yellow = 0x7f030004;

        /** 背景色。 */
        public static int banana_background = 0x7f030002;

        /** 图标的背景颜色。 */
        public static int banana_icon_background = 0x7f030003;

        private color() {}
    }

    public static final class mipmap {
        /** 应用启动图标。 */
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class style {
        /** 应用主题。 */
        public static int Theme_BananaAggregate = 0x7f0e0025;

        private style() {}
    }

    public static final class xml {
        /** 用于定义数据提取规则的 XML 文件。 */
        public static int data_extraction_rules = 0x7f100000;

        private xml() {}
    }
}
