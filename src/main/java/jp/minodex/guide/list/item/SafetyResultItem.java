package jp.minodex.guide.list.item;

import jp.minodex.core.json.google.component.Person;

/**
 * List row of the safety search result, one person each.
 */
public class SafetyResultItem {

    private Person person;

    public SafetyResultItem() {}

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}
