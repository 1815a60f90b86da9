// Stand-in for the platform's message centre: sent messages are kept in entity standin_message.
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static void sendMessage(MessageInfo info) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("standin_message");
        message.set("title", info.getMessageTitle().getLocaleValue());
        message.set("content", info.getMessageContent().getLocaleValue());
        message.set("userids", info.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        message.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{message});
    }
}
