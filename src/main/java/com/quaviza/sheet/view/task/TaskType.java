/*
 * Picks a ModifyTask's job: edit or filter, revert, or save.
 */
package com.quaviza.sheet.view.task;

public enum TaskType {
    HANDLE_MODIFICATION, HANDLE_REVERT, SAVE_FILE
}
