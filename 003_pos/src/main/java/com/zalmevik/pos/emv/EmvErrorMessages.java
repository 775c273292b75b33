/*
 * Maps EMV kernel return codes to Chinese message text, with 0 for success and negative codes from
 * -8001 to -8503 for failures. The whole table is filled in the constructor, so a new instance is
 * ready for lookup at once.
 */
package com.zalmevik.pos.emv;

import java.util.LinkedHashMap;

/**
 * Extends raw LinkedHashMap, so entries keep insertion order and int keys are autoboxed to
 * Integer. A lookup must pass an Integer, since a Long of the same value is a different key.
 */
final class EmvErrorMessages extends LinkedHashMap {

    /**
     * Codes not listed, such as -8037, -8039 or -8046, give null from get. The codes -8048 and
     * -8049 share the same text, and a few messages end with a space.
     */
    EmvErrorMessages() {
        this.put(0, "成功");
        this.put(-8001, "返回码错误");
        this.put(-8002, "应用已锁");
        this.put(-8003, "卡片里没有EMV应用");
        this.put(-8004, "用户取消当前操作或交易");
        this.put(-8005, "用户操作超时");
        this.put(-8006, "卡片数据错误");
        this.put(-8007, "交易不接受 ");
        this.put(-8008, "交易被拒绝 ");
        this.put(-8009, "密钥过期 ");
        this.put(-8010, "没有密码键盘或键盘不可用 ");
        this.put(-8011, "没有密码或用户忽略了密码输入 ");
        this.put(-8012, "认证中心密钥校验和错误 ");
        this.put(-8013, "没有找到指定的数据或元素 ");
        this.put(-8014, "指定的数据元素没有数据");
        this.put(-8015, "内存溢出");
        this.put(-8016, "无交易日志");
        this.put(-8017, "无记录");
        this.put(-8018, "目志项目错误");
        this.put(-8019, "IC卡复位失败");
        this.put(-8020, "IC命令失败");
        this.put(-8021, "IC卡锁卡");
        this.put(-8022, "IC卡无记录");
        this.put(-8023, "GENAC命令返回6985");
        this.put(-8024, "非接失败,改用接触界面");
        this.put(-8025, "QPBOC卡应用过期");
        this.put(-8026, "QPBOC黑名单卡");
        this.put(-8027, "GPO错误");
        this.put(-8028, "非接交易超限");
        this.put(-8029, "非接交易中刷磁卡,改用磁卡界面");
        this.put(-8030, "QPBOC认证失败(不包含联机)");
        this.put(-8031, "继续选择下一个应用");
        this.put(-8032, "读最后一条记录错");
        this.put(-8033, "脱机认证失败，仍然可以继续进行");
        this.put(-8034, "交易联机请求");
        this.put(-8035, "最后记录且交易过期 ");
        this.put(-8036, "GPO返回6985");
        this.put(-8038, "PIN锁定 ");
        this.put(-8040, "数据已存在");
        this.put(-8041, "文件错误");
        this.put(-8042, "超出可设置的最大个数");
        this.put(-8043, "参数错误");
        this.put(-8044, "磁条刷卡提示只能使用IC卡");
        this.put(-8045, "其它错误(ERROR_FAILED)");
        this.put(-8047, "非接金额为零");
        this.put(-8048, "QPBOC请求脱机");
        this.put(-8049, "QPBOC请求脱机");
        this.put(-8050, "QPOC交易拒绝");
        this.put(-8051, "EC输入联机PIN并联机请求");
        this.put(-8052, "非接PBOC完整流程");
        this.put(-8501, "接收长度错误");
        this.put(-8502, "非接多卡冲突");
        this.put(-8503, "交易终止");
    }
}
