// The article page's templates, in their plainest form.
var rxeTemplates = {
    paragraph: function (text) {
        var p = document.createElement("p");
        p.textContent = text;
        return p.outerHTML;
    },
    tocEntry: function (entity) {
        var a = document.createElement("a");
        a.href = "#/entity/" + entity.id;
        a.textContent = entity.title;
        var p = document.createElement("p");
        p.textContent = (entity.section || "") + " ";
        p.appendChild(a);
        return p.outerHTML;
    }
};
